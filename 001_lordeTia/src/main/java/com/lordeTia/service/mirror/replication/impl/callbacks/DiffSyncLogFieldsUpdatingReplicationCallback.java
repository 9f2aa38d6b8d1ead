/*
 * Adds each reported count of downloaded diff keys to the activity log through the context's
 * per-activity log mutex, skipping syncs of attachment or archive-attachment type.
 */
package com.lordeTia.service.mirror.replication.impl.callbacks;

import com.lordeTia.service.mirror.replication.impl.callbacks.diff.AbstractDiffKeysDownloadedReplicationCallback;
import com.lordeTia.service.mirror.replication.impl.diff.DiffKeyByKeyReplicationContext;

import org.springframework.stereotype.Component;

/**
 * Updates differential sync activity log.
 *
 * @param <C> Expected replication context instance {@link DiffKeyByKeyReplicationContext}.
 */
@Component
public class DiffSyncLogFieldsUpdatingReplicationCallback<C extends DiffKeyByKeyReplicationContext> extends AbstractDiffKeysDownloadedReplicationCallback<C> {

    @Override
    protected void addKeysForDiffDownloaded(C ctx, long keysForDiffDownloadedToAdd) {
        // For attachment and archive-attachment syncs the count is dropped, so their activity log
        // never receives diff-key totals from this callback.
        if (!ctx.getJobData().getSync().isAttachmentOrArchiveAttachmentType()) {
            ctx.getPerActivityLogMutex().updateLog(
                activityLog -> activityLog.addKeysForDiffDownloaded(keysForDiffDownloadedToAdd)
            );
        }
    }
}
