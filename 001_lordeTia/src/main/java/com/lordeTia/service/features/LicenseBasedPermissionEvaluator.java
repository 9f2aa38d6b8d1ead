/*
 * Decides Spring Security permission checks from two sources. One is a fixed table that maps each
 * license type to permission names; the other maps features to permission names that apply while
 * the feature is supported. Both tables are filled in the constructor. Each check reads the active
 * license from LicenseService and grants the permission if either source allows it. The
 * authentication and target arguments are ignored, so the answer depends only on the permission
 * name and the current license and feature state.
 */
package com.lordeTia.service.features;

import com.google.common.collect.Maps;
import com.lordeTia.licenseManager.api.LicenseData;
import com.lordeTia.licenseManager.api.LicenseType;
import com.lordeTia.service.license.LicenseService;
import com.lordeTia.service.mirror.logger.MirrorLogger;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.PermissionEvaluator;
import org.springframework.security.core.Authentication;

/**
 * Gives access to features depending on the active {@link LicenseType} or on a {@link Feature} that might not be
 * bound directly to a {@link LicenseType}.
 */
public class LicenseBasedPermissionEvaluator implements PermissionEvaluator {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    private LicenseService licenseService;
    @Autowired
    private Features        features;

    private final Permissions           permissions = new Permissions();
    private final PermissionsByFeature  permissionsByFeature;

    /**
     * Holds one set for every LicenseType, all created up front so add() can call get() without a
     * null check.
     */
    private static class Permissions {
        /** Each {@link LicenseType} can hold multiple permissions. */
        private final Map<LicenseType, Set<String>> permissionsByLicenseType;

        public Permissions() {
            final LicenseType[] values = LicenseType.values();
            permissionsByLicenseType = Maps.newHashMapWithExpectedSize(values.length);

            for (LicenseType licenseType : values) {
                permissionsByLicenseType.put(licenseType, new HashSet<>());
            }
        }

        /**
         * Adds the permission to the set of each given type; adding the same name twice leaves a
         * single entry because the sets are HashSets.
         */
        private void add(String permission, LicenseType... licenseTypes) {
            for (LicenseType licenseType : licenseTypes) {
                permissionsByLicenseType.get(licenseType).add(permission);
            }
        }

        private boolean hasPermission(LicenseType licenseType, String permission) {
            // A null type means no active license data was found, and in that case every
            // permission passes this check.
            if (licenseType == null) {
                return true;
            }

            final Set<String> perLicensePermissions = permissionsByLicenseType.get(licenseType);

            return perLicensePermissions != null && perLicensePermissions.contains(permission);
        }
    }

    private record PermissionsByFeature(Map<Feature, Set<String>> permissions) {
        private PermissionsByFeature(Map<Feature, Set<String>> permissions) {
            // Map.copyOf stores an unmodifiable copy and rejects null keys or values.
            this.permissions = Map.copyOf(permissions);
        }

        /**
         * Grants the permission if any currently supported feature lists it. For example, with
         * BACKUPS supported, LICENSE_PERMISSION_FILE_SYSTEM_SETTINGS passes even for a license
         * type that lacks it in the table.
         */
        private boolean hasPermission(Features features, String permission) {
            return permissions.entrySet().stream()
                              .filter(it -> features.isSupported(it.getKey()))
                              .flatMap(it -> it.getValue().stream())
                              .anyMatch(it -> it.equals(permission));
        }
    }

    public LicenseBasedPermissionEvaluator() {
        // Database settings are granted to the listed types, which leave out BACKUP; file system
        // settings also include BACKUP.
        permissions.add("LICENSE_PERMISSION_DATABASE_SETTINGS",
                LicenseType.TRIAL, LicenseType.LITE, LicenseType.ENTERPRISE, LicenseType.CLUSTER, LicenseType.LITE_V6, LicenseType.PRO, LicenseType.MAX);
        permissions.add("LICENSE_PERMISSION_FILE_SYSTEM_SETTINGS",
                LicenseType.TRIAL, LicenseType.LITE, LicenseType.ENTERPRISE, LicenseType.CLUSTER, LicenseType.BACKUP, LicenseType.LITE_V6, LicenseType.PRO, LicenseType.MAX);

        // Lets the BACKUPS feature unlock file system settings whatever the license type.
        permissionsByFeature = new PermissionsByFeature(
                Map.of(Feature.BACKUPS, Set.of("LICENSE_PERMISSION_FILE_SYSTEM_SETTINGS")));
    }

    @Override
    public boolean hasPermission(Authentication authentication, Object targetDomainObject, Object permission) {
        // Both overloads drop authentication and target and delegate to the single-argument check.
        return hasPermission(permission);
    }

    @Override
    public boolean hasPermission(Authentication authentication, Serializable targetId, String targetType, Object permission) {
        return hasPermission(permission);
    }

    /**
     * The permission must be a String; any other type fails the casts below with a
     * ClassCastException.
     */
    private boolean hasPermission(Object permission) {
        final LicenseData licenseData = licenseService.getActiveLicenseData();
        // Asks for the license type only when license data exists; otherwise the type stays null,
        // which makes the license-type check pass.
        final LicenseType licenseType = licenseData != null ? licenseService.getActiveLicenseType() : null;

        final boolean hasPermissionFromLicenseType = permissions.hasPermission(licenseType, (String) permission);
        // Both sources are always evaluated, so the feature lookup runs even when the license type
        // already grants access.
        final boolean hasPermissionFromFeature = permissionsByFeature.hasPermission(features, (String) permission);

        final boolean hasPermission = hasPermissionFromLicenseType || hasPermissionFromFeature;
        // The guard skips computing the label when debug logging is off.
        if (logger.isDebugEnabled()) {
            logger.debug("Has '{}' permission: ", MirrorLogger.YesNo.getLabel(hasPermission));
        }

        return hasPermission;
    }

}
