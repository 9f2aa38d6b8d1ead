/*
 * Contract for setting the migration status on the current mirror job's activity log.
 */
package com.lordeTia.service;

import com.lordeTia.domain.activity.MigrationStatus;

public interface ActivityLogStatusService {
    void updateMigrationStatus(MigrationStatus migrationStatus);
}
