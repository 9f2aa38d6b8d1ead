/*
 * Acts on the clear decision for an existing synchronization. The callback gets every input except
 * cleanAndSyncToTmpTable and returns a ShouldClearSync. When that result says to clear, either a
 * cleaning job starts at once or the sync is flagged as needing a clean and sync, depending on
 * cleanAndSyncToTmpTable.
 */
package com.lordeTia.service.synchronization.settings.update;

import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.service.identity.UserService;
import com.lordeTia.service.mirror.db.CleanAndSyncToTmpTable;
import com.lordeTia.service.synchronization.action.SynchronizationActionService;
import com.lordeTia.service.synchronization.action.impl.CleanActionResult;
import com.lordeTia.service.synchronization.schemaUpdate.ChangedColumns;
import com.lordeTia.service.synchronization.schemaUpdate.ColumnChangesPerTable;
import com.lordeTia.service.synchronization.settings.ShouldClearSync;
import com.lordeTia.service.synchronization.settings.SyncSnapshot;
import com.lordeTia.web.synchronization.form.NewColumnsTreatment;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class ClearSyncImpl implements ClearSync {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());
    private final SynchronizationActionService synchronizationActionService;
    private final UserService userService;

    public ClearSyncImpl(SynchronizationActionService synchronizationActionService, UserService userService) {
        this.synchronizationActionService = synchronizationActionService;
        this.userService = userService;
    }

    @Override
    public boolean clearSyncIfNeeded(SynchronizationEntity existingSync,
                                     SyncSnapshot currentlySavedSyncSnapshot,
                                     ColumnChangesPerTable columnChanges,
                                     ChangedColumns updatesNotReflectedToDb,
                                     boolean isTruncationAllowed,
                                     CleanAndSyncToTmpTable cleanAndSyncToTmpTable,
                                     NewColumnsTreatment newColumnsTreatment,
                                     ShouldClearSyncCallback shouldClearSyncCallback) {
        // The callback alone decides; this class adds no rule of its own about which changes
        // require clearing.
        ShouldClearSync shouldClearSync = shouldClearSyncCallback.shouldBeSynchronizationCleared(
                existingSync,
                currentlySavedSyncSnapshot,
                columnChanges,
                updatesNotReflectedToDb,
                isTruncationAllowed,
                newColumnsTreatment);
        if (shouldClearSync.isShouldClear()) {
            // shouldStartCleaningJob picks the path. True runs clearSynchronization now and logs
            // its result, while false only records that a clean and sync is required, attributed
            // to the logged-in user.
            if (cleanAndSyncToTmpTable.shouldStartCleaningJob()) {
                logger.info("[SyncId={}], [SyncName={}] Cleaning mirror table.", existingSync.getId(), existingSync.getName());
                final CleanActionResult result = synchronizationActionService.clearSynchronization(existingSync.getEntityId(), cleanAndSyncToTmpTable);
                logger.info("[SyncId={}], [SyncName={}] Cleaned mirror table: {}", existingSync.getId(), existingSync.getName(), result);
            } else {
                String startedBy = userService.getLoggedInUsername();
                synchronizationActionService.metaDataChangedSoThatCleanAndSyncIsRequired(existingSync.getEntityId(), startedBy);
            }
            // True is returned on both paths, so it means clearing was started or requested, not
            // that the mirror data is already gone.
            return true;
        }
        // No clear was needed, so nothing was touched.
        return false;
    }
}
