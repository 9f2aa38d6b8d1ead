/*
 * Decides whether the diff-sync button of a synchronization is hidden, disabled or enabled, and
 * which tooltip message key it uses. The decision rests on the sync type, the mirror database
 * type, DiffSyncAllowedChecker and the current user's role.
 */
package com.lordeTia.web.synchronization.buttons;

import com.lordeTia.database.DatabaseType;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.mirrordb.MirrorDatabases;
import com.lordeTia.service.synchronization.feature_check.DiffSyncAllowedChecker;
import com.lordeTia.web.AwfUtils;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Component;

@Component
public class SynchronizeButton {

    private final DiffSyncAllowedChecker diffSyncAllowedChecker;
    private final MirrorDatabases mirrorDatabases;

    public SynchronizeButton(DiffSyncAllowedChecker diffSyncAllowedChecker, MirrorDatabases mirrorDatabases) {
        this.diffSyncAllowedChecker = diffSyncAllowedChecker;
        this.mirrorDatabases = mirrorDatabases;
    }

    /**
     * The checks run in order. Backup and archive-workflow syncs and mirrors failing
     * DatabaseType.isDatabase get 'hidden'. Otherwise the button is disabled unless the checker
     * returns SUPPORTED and the user has ROLE_PERMISSION_SYNCHRONIZATION_EXECUTE_DIFF.
     */
    public String getDiffSyncState(SynchronizationEntity sync, HttpServletRequest request) {

        if (sync.isBackupOrBackupAttachmentType()) {
            return "hidden";
        }

        if (sync.isArchiveWorkflow()) {
            return "hidden";
        }

        DatabaseType databaseType = mirrorDatabases.findByMirrorDbId(sync.getMirrorDbPriorityId()).getMirrorDatabaseService().getDatabaseType();
        if (!DatabaseType.isDatabase(databaseType)) {
            return "hidden";
        }

        var checkResult = diffSyncAllowedChecker.check(sync);
        return AwfUtils.isComponentDisabled(checkResult != DiffSyncAllowedChecker.CheckResult.SUPPORTED || !request.isUserInRole("ROLE_PERMISSION_SYNCHRONIZATION_EXECUTE_DIFF"));
    }

    /**
     * The key ends with the check result converted to a string, so each result has its own tooltip
     * message. The checker runs again here, independently of getDiffSyncState.
     */
    public String getDiffSyncTooltipKey(SynchronizationEntity sync) {
        var checkResult = diffSyncAllowedChecker.check(sync);
        return "application.synchronizationDetail.diffSync." + checkResult;
    }

}
