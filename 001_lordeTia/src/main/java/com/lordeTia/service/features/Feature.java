package com.lordeTia.service.features;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.lordeTia.licenseManager.api.LicenseType;
import com.lordeTia.licenseManager.verificator.LicenseFeature;
import com.lordeTia.util.StringUtilsExtension;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Enumeration of all features that lordeTia is aware of.
 *
 * In the code, use methods {@link com.lordeTia.service.features.Features#isSupported(Feature)} and 
 * {@link com.lordeTia.service.features.Features#getFeaturePropertyValue(String)} to control features.
 * 
 * To create new lordeTia feature, do these steps:
 *
 * 1) add new item in enumeration {@link com.lordeTia.service.features.Feature}
 *
 * 2) use {@link com.lordeTia.service.features.Features#isSupported(Feature)} and
 * {@link com.lordeTia.service.features.Features#getFeaturePropertyValue(String)} to control behavior
 *
 * Naming conventions:
 * 
 * lordeTiaProperty = the lordeTia property that controls availability of the feature
 * licenseFeatureName = a name the license can contain in its list of included features
 * licenseTypes = license types in which the feature is supported
 */
public enum Feature {

    /**
     * LITE
     */
    TABLE_SIZE_LIMIT("tableSizeLimit.limit", null, Constants.LITE, null),

    /** 
     * TRIAL, LITE, ENTERPRISE, CLUSTER
     */
    REPLICA(null, "replica", Constants.TRIAL_AND_LITE_AND_ENTERPRISE_AND_CLUSTER, null),

    /** 
     * TRIAL, ENTERPRISE, CLUSTER, PRO, MAX
     */
    ATTACHMENTS(null, "attachments", Constants.TRIAL_AND_ENTERPRISE_AND_CLUSTER_AND_PRO_AND_MAX, null),

    /** 
     * TRIAL, BACKUP
     */
    BACKUPS("backups.active", "backup", Constants.TRIAL_AND_BACKUP, null),

    /** 
     * TRIAL, ENTERPRISE, CLUSTER, PRO, MAX
     */
    DIFFERENTIAL_SYNCHRONIZATION(null, "diffSync", Constants.TRIAL_AND_ENTERPRISE_AND_CLUSTER_AND_PRO_AND_MAX, null),

    /** 
     * TRIAL, ENTERPRISE, CLUSTER, PRO, MAX
     */
    CONSISTENCY_CHECK("lordeTia.tasks.countRecordsAfterSynchronization.active", "consistency_check", Constants.TRIAL_AND_ENTERPRISE_AND_CLUSTER_AND_PRO_AND_MAX, null),

    /** 
     * TRIAL, ENTERPRISE, CLUSTER, PRO, MAX
     */
    INDEX_REPLICATION("indexReplication.active", "indexes", Constants.TRIAL_AND_ENTERPRISE_AND_CLUSTER_AND_PRO_AND_MAX, null),

    /** 
     * TRIAL, CLUSTER, MAX
     */
    HA_CLUSTER(null, "cluster", Constants.TRIAL_AND_CLUSTER_AND_MAX, null),

    /**
     * All licenses (default: 0 (unlimited) if the license supports cluster, otherwise 2)
     */
    NODE_COUNT("nodes.count", null, Constants.ALL_LICENSES, new DefaultValueOfNodeCount()),

    /**
     * All licenses (default: 0 (unlimited) for TRIAL, otherwise 1)
     */
    MIRROR_DATABASE_COUNT("mirrorDatabases.count", null, Constants.ALL_LICENSES, new DefaultValueOfMirrorDatabaseCount()),
    /**
     * Allowed file system endpoints. It has no license feature name and applies to all license
     * types. The default is 0 (unlimited) for TRIAL and 1 otherwise.
     */
    FILE_SYSTEM_COUNT("f", null, Constants.ALL_LICENSES, new DefaultValueOfFileSystemCount()),

    /**
     * TRIAL, CLUSTER, MAX
     */
    PERFORMANCE_API("performanceApi", null, Constants.TRIAL_AND_CLUSTER_AND_MAX, null),

    /**
     * No license type.
     */
    ARCHIVE("archive.active", LicenseFeature.ARCHIVE.code(), Constants.NO_LICENSE, null),

    /**
     * No license type.
     */
    ARCHIVE_ATTACHMENTS("archive_attachments.active", LicenseFeature.ARCHIVE_ATTACHMENTS.code(), Constants.NO_LICENSE, null);

    /**
     * May be null. isSupportedAndEnabled then skips the configuration check and relies on license
     * support alone.
     */
    private final String lordeTiaProperty;
    /**
     * May be null. Such a feature cannot be granted through the license's included-features list,
     * and getByLicenseFeatureName never returns it.
     */
    private final String licenseFeatureName;
    /**
     * Null for most features. EndpointCount calls it without a null check for FILE_SYSTEM_COUNT
     * and MIRROR_DATABASE_COUNT, so those two must keep one.
     */
    private final DefaultValueOfFeature defaultValue;

    /**
     * Whitelist of license types the feature is supported in
     */
    private final List<LicenseType> licenseTypes;

    /**
     * Properties that are disabled for Lite and enabled again when leaving Lite.
     * These properties are disabled/enabled in ConfigProperties in ConfigService.
     */
    private static final List<String> ENABLE_DISABLE_PROPERTIES = Collections.singletonList(CONSISTENCY_CHECK.getLordeTiaProperty());

    private Feature() {
        this.lordeTiaProperty = null;
        this.licenseFeatureName = null;
        this.licenseTypes = Constants.TRIAL_AND_ENTERPRISE_AND_CLUSTER_AND_PRO_AND_MAX;
        this.defaultValue = null;
    }

    /**
     * licenseTypes must not be null, because FeaturesImpl.isSupported calls contains on it. An
     * empty list means no license type grants the feature directly.
     */
    private Feature(String lordeTiaProperty, String licenseFeatureName, List<LicenseType> licenseTypes, DefaultValueOfFeature defaultValue) {
        this.lordeTiaProperty = lordeTiaProperty;
        this.licenseFeatureName = licenseFeatureName;
        this.licenseTypes = licenseTypes;
        this.defaultValue = defaultValue;
    }

    public String getLordeTiaProperty() {
        return lordeTiaProperty;
    }

    public String getLicenseFeatureName() {
        return licenseFeatureName;
    }

    /**
     * These are List.of instances, so any attempt to modify them throws
     * UnsupportedOperationException.
     */
    public List<LicenseType> getLicenseTypes() {
        return licenseTypes;
    }

    /**
     * @return the feature.enableDisableProperties
     */
    public static List<String> getEnableDisableProperties() {
        return ENABLE_DISABLE_PROPERTIES;
    }

    public DefaultValueOfFeature getDefaultValue() {
        return this.defaultValue;
    }

    /**
     * Derived from the constant name, so renaming a constant changes its code.
     */
    public String getCode() {
        return StringUtilsExtension.constantNameToCamelCase(this.name());
    }

    /**
     * names must not be null. Unknown names are dropped and duplicates collapse. The returned enum
     * set iterates in declaration order, and empty input gives an empty set.
     */
    public static ImmutableSet<Feature> getByLicenseFeatureNames(Collection<String> names) {
        List<Feature> features = new ArrayList<>(names.size());
        for (String name: names) {
            Feature feature = Feature.getByLicenseFeatureName(name);
            if (feature != null) {
                features.add(feature);
            }
        }
        return Sets.immutableEnumSet(features);
    }

    /**
     * @param name license feature name
     * @return enum representing a licence feature
     */
    public static Feature getByLicenseFeatureName(String name) {
        // Linear scan with a case-sensitive match. A null name matches nothing, because constants
        // without a license feature name are skipped.
        for (Feature feature: Feature.values()) {
            if (feature.licenseFeatureName != null && feature.licenseFeatureName.equals(name)) {
                return feature;
            }
        }
        // Unknown names yield null, and callers filter null out.
        return null;
    }

    /**
     * The lists live in a nested holder because enum constant arguments cannot refer to the enum's
     * own static fields, which are initialized after the constants. The holder is initialized on
     * first access instead.
     */
    private static final class Constants {

        private static final List<LicenseType> TRIAL_AND_LITE_AND_ENTERPRISE_AND_CLUSTER = List.of(LicenseType.TRIAL, LicenseType.LITE, LicenseType.ENTERPRISE, LicenseType.CLUSTER);

        private static final List<LicenseType> TRIAL_AND_ENTERPRISE_AND_CLUSTER_AND_PRO_AND_MAX = List.of(LicenseType.TRIAL, LicenseType.ENTERPRISE, LicenseType.CLUSTER, LicenseType.PRO, LicenseType.MAX);

        private static final List<LicenseType> TRIAL_AND_BACKUP = List.of(LicenseType.TRIAL, LicenseType.BACKUP);

        /**
         * Covers both Lite license types.
         */
        private static final List<LicenseType> LITE = List.of(LicenseType.LITE, LicenseType.LITE_V6);

        private static final List<LicenseType> TRIAL_AND_CLUSTER_AND_MAX = List.of(LicenseType.TRIAL, LicenseType.CLUSTER, LicenseType.MAX);

        /**
         * Follows LicenseType.values(), so a newly added license type is covered automatically.
         */
        private static final List<LicenseType> ALL_LICENSES = List.of(LicenseType.values());

        /**
         * No license type grants these features directly. They are granted only by the
         * included-features list or a license property.
         */
        private static final List<LicenseType> NO_LICENSE = List.of();

    }

}
