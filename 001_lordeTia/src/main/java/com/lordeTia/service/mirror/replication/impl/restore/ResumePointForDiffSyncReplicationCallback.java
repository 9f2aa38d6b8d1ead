/*
 * When the keys to download for a range of a diff key-by-key replication are loaded, computes a
 * resume point and emits it as a ResumePointReachedEvent through the context. The point is the
 * smaller of two candidates: the last successfully compared sys id, and the sys id just before the
 * oldest key still waiting in the range's upsert buffer.
 */
package com.lordeTia.service.mirror.replication.impl.restore;

import com.google.common.collect.Range;
import com.lordeTia.dto.snc.Keys;
import com.lordeTia.service.mirror.interruption.SyncRunInterruptionChecker;
import com.lordeTia.service.mirror.replication.KeyBatchId;
import com.lordeTia.service.mirror.replication.impl.callbacks.DelegatingReplicationCallback;
import com.lordeTia.service.mirror.replication.impl.diff.DiffKeyByKeyReplicationContext;
import com.lordeTia.service.mirror.replication.impl.split.SingleSysIdRange;
import com.lordeTia.service.mirror.tasks.LastSysIds;
import com.lordeTia.util.StringUtilsExtension;

import java.util.List;
import java.util.TreeSet;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ResumePointForDiffSyncReplicationCallback<C extends DiffKeyByKeyReplicationContext>
        extends DelegatingReplicationCallback<C> {

    @Autowired
    public ResumePointForDiffSyncReplicationCallback(SyncRunInterruptionChecker interruptionChecker) {
        super(interruptionChecker);
    }

    @Override
    public void keysOfRecordsToDownloadLoaded(Range<String> range, Keys keys, List<Keys> keysToDownload, KeyBatchId keyBatchId, C ctx) {
        String lastSuccessfullyComparedSysId = ctx.getLastSuccessfullyComparedSysId(range);
        String oldestKeyInUpsertBuffer = ctx.getUpsertBuffer(range).getOldestKey();
        // TreeSet orders the strings naturally, so first() is the lexicographically smallest
        // candidate. For example, with "m" as last compared and a predecessor "e" of buffered key
        // "f", "e" is chosen, so resuming never skips the buffered key.
        TreeSet<String> treeSet = new TreeSet<>();
        if (StringUtilsExtension.hasLength(lastSuccessfullyComparedSysId)) {
            treeSet.add(lastSuccessfullyComparedSysId);
        }
        if (StringUtilsExtension.hasLength(oldestKeyInUpsertBuffer)) {
            // Only candidates with length are added, so a missing value never becomes the minimum.
            treeSet.add(SingleSysIdRange.getInstance().getPreviousSysIdWithingRange(oldestKeyInUpsertBuffer, range));
        }
        final LastSysIds lastSysIds;
        // If neither candidate exists, an event is still emitted, carrying LastSysIds built from
        // an empty string.
        if (treeSet.isEmpty()) {
            lastSysIds = LastSysIds.from("");
        } else {
            lastSysIds = LastSysIds.from(treeSet.first());
        }
        ctx.emitEvent(new ResumePointReachedEvent(getClass().getSimpleName(), range, lastSysIds));
    }

}
