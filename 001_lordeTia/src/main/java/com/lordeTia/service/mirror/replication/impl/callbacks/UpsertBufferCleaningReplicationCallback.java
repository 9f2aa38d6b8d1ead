package com.lordeTia.service.mirror.replication.impl.callbacks;

import com.google.common.collect.Range;
import com.lordeTia.dto.snc.RecordList;
import com.lordeTia.service.mirror.replication.RecordsPage;
import com.lordeTia.service.mirror.replication.impl.diff.DiffKeyByKeyReplicationContext;

import java.util.Set;

import org.springframework.stereotype.Component;

/**
 * After data are loaded, removes the loaded sys_ids from the upsert buffer of the range.
 *
 * @param <C> The replication context
 */
@Component
public class UpsertBufferCleaningReplicationCallback<C extends DiffKeyByKeyReplicationContext> extends NoopReplicationCallback<C> {

    @Override
    public void afterDataLoadedAsync(Range<String> range, RecordsPage recordsPage, Set<String> sysIdsToLoad, RecordList records, C ctx) {
        final var upsertBuffer = ctx.getUpsertBuffer(range);
        // This removes the sys_ids that were requested for this page, not those found in records,
        // so a requested key that came back missing is removed too.
        upsertBuffer.removeKeysBeingUpserted(sysIdsToLoad);
    }

}
