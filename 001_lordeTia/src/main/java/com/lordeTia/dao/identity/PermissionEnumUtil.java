package com.lordeTia.dao.identity;

import static com.lordeTia.dao.identity.PermissionEnum.PERMISSION_SERVICE_NOW_MANAGE;
import static com.lordeTia.dao.identity.PermissionEnum.PERMISSION_SYNCHRONIZATION_EXECUTE_CLEAN_AND_SYNC;
import static com.lordeTia.dao.identity.PermissionEnum.PERMISSION_SYNCHRONIZATION_EXECUTE_DIFF;
import static com.lordeTia.dao.identity.PermissionEnum.PERMISSION_SYNCHRONIZATION_EXECUTE_INCREMENTAL;
import static com.lordeTia.dao.identity.PermissionEnum.PERMISSION_SYNCHRONIZATION_EXECUTE_SYNC_FROM;
import static com.lordeTia.dao.identity.PermissionEnum.PERMISSION_SYNCHRONIZATION_MANAGE;

public final class PermissionEnumUtil {

    // One of the execute permissions is required to execute either one of snow mirror sync executions
    public static final String PRE_AUTHORIZE_ANY_EXECUTE_PERMISSION = "hasAnyRole('" + PERMISSION_SYNCHRONIZATION_EXECUTE_CLEAN_AND_SYNC + "', '"
            + PERMISSION_SYNCHRONIZATION_EXECUTE_INCREMENTAL + "', '" + PERMISSION_SYNCHRONIZATION_EXECUTE_DIFF + "', '"
            + PERMISSION_SYNCHRONIZATION_EXECUTE_SYNC_FROM + "')";

    // One of the execute permissions is required to execute either one of snow mirror sync executions or there is the manage permission
    public static final String PRE_AUTHORIZE_ANY_EXECUTE_PERMISSION_OR_MANAGE_SYNC_PERMISSION = PRE_AUTHORIZE_ANY_EXECUTE_PERMISSION + " or hasRole('" + PERMISSION_SYNCHRONIZATION_MANAGE + "')";

    // As above, or there is the ServiceNow manage permission
    public static final String PRE_AUTHORIZE_ANY_EXECUTE_PERMISSION_OR_MANAGE_SYNC_PERMISSION_OR_MANAGE_SERVICE_NOW_PERMISSION = PRE_AUTHORIZE_ANY_EXECUTE_PERMISSION_OR_MANAGE_SYNC_PERMISSION + " or hasRole('" + PERMISSION_SERVICE_NOW_MANAGE + "')";

    private PermissionEnumUtil() {
        // NOOP - static class
    }
}
