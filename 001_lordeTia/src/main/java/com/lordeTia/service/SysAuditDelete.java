package com.lordeTia.service;

import com.lordeTia.service.mirror.SysColumns;

/**
 * Provides the sys columns used for audit delete.
 */
public interface SysAuditDelete {

    /**
     * Implementations supply the sys column set used for audit-delete handling.
     */
    SysColumns getAuditDeleteSysColumns();
}
