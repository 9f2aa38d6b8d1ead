/*
 * Takes each loaded key batch, drops the sys ids that already exist in the mirror database's
 * attachment target table, and adds the rest to a concurrent set kept across batches.
 * afterKeysLoaded does the work for each batch, and getFilteredKeys returns a snapshot list once
 * loading is done. The mirror database is resolved from the job's sync for each batch, and the
 * target table name comes from the migration in sourceAndTarget.
 */
package com.lordeTia.service.mirror.replication.impl.callbacks;

import com.google.common.collect.Range;
import com.lordeTia.dto.snc.Keys;
import com.lordeTia.mirrordb.MirrorDatabaseService;
import com.lordeTia.mirrordb.MirrorDatabaseWrapper;
import com.lordeTia.mirrordb.MirrorDatabases;
import com.lordeTia.service.logging.TaskLogger;
import com.lordeTia.service.mirror.SourceAndTarget;
import com.lordeTia.service.mirror.replication.ReplicationContext;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Gathers the ids of loaded keys which do not yet exist as a row in the mirror db.
 */
public class MirroredTableIdsGatheringReplicationCallback<C extends ReplicationContext> extends NoopReplicationCallback<C> {
    private final TaskLogger taskLogger;
    private final MirrorDatabases mirrorDatabases;
    private final SourceAndTarget sourceAndTarget;

    /**
     * Backed by a ConcurrentHashMap so batches can add ids concurrently, and duplicate ids from
     * several batches are kept once.
     */
    private final Set<String> filteredKeys = Collections.newSetFromMap(new ConcurrentHashMap<>());

    public MirroredTableIdsGatheringReplicationCallback(TaskLogger taskLogger,
                                                        MirrorDatabases mirrorDatabases,
                                                        SourceAndTarget sourceAndTarget) {
        this.taskLogger = taskLogger;
        this.mirrorDatabases = mirrorDatabases;
        this.sourceAndTarget = sourceAndTarget;
    }

    @Override
    public void afterKeysLoaded(Range<String> range, Keys keys, int batchNumber, C ctx) {
        // Null or empty batches return before any mirror database lookup, so they add nothing to
        // the set.
        if (keys == null || keys.getCount() == 0) {
            return;
        }

        Long mirrorDbId = ctx.getJobData().getSync().getMirrorDbId();

        taskLogger.log("Checking which attachments are already replicated in mirror database", getClass());
        Set<String> keySet = keys.toSet();

        MirrorDatabaseWrapper mirrorDatabaseWrapper = mirrorDatabases.findByMirrorDbId(mirrorDbId);
        MirrorDatabaseService mirrorDatabaseService = mirrorDatabaseWrapper.getMirrorDatabaseService();

        // Queries only the ids in this batch against the migration's target table.
        List<String> dbAttachments = mirrorDatabaseService.getAttachmentTableSysIds(
                sourceAndTarget.getMigration().getTargetName(),
                keySet);
        // Whatever remains in keySet are the ids the database did not return. For example, 100
        // keys with 60 found in the database leave 40 ids, which are logged as 60 replicated and
        // 40 missing.
        dbAttachments.forEach(keySet::remove);
        filteredKeys.addAll(keySet);

        taskLogger.log("%,d attachments already replicated in mirror database. %,d attachments missing.", dbAttachments.size(), keySet.size(), getClass());
    }

    /**
     * Returns an unmodifiable snapshot, so later batches do not change a list the caller already
     * holds; the order of ids is not defined.
     */
    public List<String> getFilteredKeys() {
        return List.copyOf(filteredKeys);
    }
}
