/*
 * Holds permission names as string constants, each with the ROLE_ prefix so it can be matched as a
 * role, as the hasAnyRole expressions in PermissionEnumUtil do. Two derived groups are built when
 * the class loads: the four execute permissions as a list, and a scheduler set. The scheduler set
 * bundles those four with the read, manage, user, cache, import, export, repair-scheduler and
 * about-config permissions. The private constructor keeps the class from being instantiated.
 */
package com.lordeTia.dao.identity;

import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class PermissionEnum {

    public static final String PERMISSION_SYNCHRONIZATION_READ = "ROLE_PERMISSION_SYNCHRONIZATION_READ";

    public static final String PERMISSION_SYNCHRONIZATION_MANAGE = "ROLE_PERMISSION_SYNCHRONIZATION_MANAGE";

    public static final String PERMISSION_CACHE_MANAGE = "ROLE_PERMISSION_CACHE_MANAGE";

    public static final String PERMISSION_REPAIR_SCHEDULER = "ROLE_PERMISSION_REPAIR_SCHEDULER";

    public static final String PERMISSION_USER_READ = "ROLE_PERMISSION_USER_READ";

    public static final String PERMISSION_USER_MANAGE = "ROLE_PERMISSION_USER_MANAGE";

    public static final String PERMISSION_USER_CHANGE_OWN_PASSWORD = "ROLE_PERMISSION_USER_CHANGE_OWN_PASSWORD";

    public static final String PERMISSION_SYNCHRONIZATION_EXECUTE_CLEAN_AND_SYNC = "ROLE_PERMISSION_SYNCHRONIZATION_EXECUTE_CLEAN_AND_SYNC";

    public static final String PERMISSION_SYNCHRONIZATION_EXECUTE_INCREMENTAL = "ROLE_PERMISSION_SYNCHRONIZATION_EXECUTE_INCREMENTAL";

    public static final String PERMISSION_SYNCHRONIZATION_EXECUTE_DIFF = "ROLE_PERMISSION_SYNCHRONIZATION_EXECUTE_DIFF";

    public static final String PERMISSION_SYNCHRONIZATION_EXECUTE_SYNC_FROM = "ROLE_PERMISSION_SYNCHRONIZATION_EXECUTE_SYNC_FROM";

    public static final String PERMISSION_SYNCHRONIZATION_NOTIFICATION = "ROLE_PERMISSION_SYNCHRONIZATION_NOTIFICATION";

    public static final String PERMISSION_SYNCHRONIZATIONS_IMPORT = "ROLE_PERMISSION_SYNCHRONIZATIONS_IMPORT";

    public static final String PERMISSION_SYNCHRONIZATIONS_EXPORT = "ROLE_PERMISSION_SYNCHRONIZATIONS_EXPORT";

    public static final String PERMISSION_SMTP_MANAGE = "ROLE_PERMISSION_SMTP_MANAGE";

    public static final String PERMISSION_DATABASE_MANAGE = "ROLE_PERMISSION_DATABASE_MANAGE";

    public static final String PERMISSION_LICENSE_MANAGE = "ROLE_PERMISSION_LICENSE_MANAGE";

    public static final String PERMISSION_SERVICE_NOW_MANAGE = "ROLE_PERMISSION_SERVICE_NOW_MANAGE";

    public static final String PERMISSION_ABOUT_CONFIG = "ROLE_PERMISSION_ABOUT_CONFIG";

    public static final String PERMISSION_THEME_MANAGE = "ROLE_PERMISSION_THEME_MANAGE";

    public static final String PERMISSION_LOGS_READ = "ROLE_PERMISSION_LOGS_READ";

    public static final String PERMISSION_LOG_THREAD_DUMP = "ROLE_PERMISSION_LOG_THREAD_DUMP";

    public static final String PERMISSION_STATS_READ = "ROLE_PERMISSION_STATS_READ";

    public static final String PERMISSION_DATA_VIEWER = "ROLE_PERMISSION_DATA_VIEWER";

    public static final String PERMISSION_DATA_VIEWER_MANAGE = "ROLE_PERMISSION_DATA_VIEWER_MANAGE";

    /**
     * The order here is the order that getExecutePermissions returns. Arrays.asList gives a
     * fixed-size list, so add and remove throw UnsupportedOperationException.
     */
    private static final List<String> EXECUTE_PERMISSIONS = Arrays.asList(
            PERMISSION_SYNCHRONIZATION_EXECUTE_CLEAN_AND_SYNC,
            PERMISSION_SYNCHRONIZATION_EXECUTE_DIFF,
            PERMISSION_SYNCHRONIZATION_EXECUTE_INCREMENTAL,
            PERMISSION_SYNCHRONIZATION_EXECUTE_SYNC_FROM
    );

    /**
     * Assigned once, in the static block below. That block runs after EXECUTE_PERMISSIONS is set
     * because static initializers run in textual order; reading the list any earlier would see
     * null.
     */
    private static final ImmutableSet<String> SCHEDULER_PERMISSIONS;

    static {
        // The capacity is the 4 execute permissions plus 9, which is 13. The block adds 1 + 4 + 8
        // = 13 names, so the list never resizes.
        final List<String> permissions = new ArrayList<>(EXECUTE_PERMISSIONS.size() + 9);
        permissions.add(PERMISSION_SYNCHRONIZATION_READ);
        permissions.addAll(EXECUTE_PERMISSIONS);
        permissions.add(PERMISSION_SYNCHRONIZATION_MANAGE);
        permissions.add(PERMISSION_USER_READ);
        permissions.add(PERMISSION_USER_MANAGE);
        permissions.add(PERMISSION_CACHE_MANAGE);
        permissions.add(PERMISSION_SYNCHRONIZATIONS_IMPORT);
        permissions.add(PERMISSION_SYNCHRONIZATIONS_EXPORT);
        permissions.add(PERMISSION_REPAIR_SCHEDULER);
        permissions.add(PermissionEnum.PERMISSION_ABOUT_CONFIG);

        // ImmutableSet keeps insertion order and drops duplicates; the names here are all
        // distinct, so the set holds all 13.
        SCHEDULER_PERMISSIONS = permissions.stream().collect(ImmutableSet.toImmutableSet());
    }

    private PermissionEnum() {
        // NOOP
    }

    /**
     * Returns the same immutable set on every call, so callers cannot change it.
     */
    public static ImmutableSet<String> getSchedulerPermissions() {
        return SCHEDULER_PERMISSIONS;
    }

    /**
     * Returns the same list instance on every call.
     */
    public static List<String> getExecutePermissions() {
        return EXECUTE_PERMISSIONS;
    }
}
