/*
 * Writes a replication resume state holding one shard, one split range and partly filled last sys
 * ids to JSON with the program's mapper, then reads it back. It checks that the shard id, the
 * range, both sys-id slots and the LastSysIds type survive the round trip.
 */
package com.lordeTia.service.mirror.resume;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.Range;
import com.lordeTia.service.mirror.SourceAndTarget;
import com.lordeTia.service.mirror.tasks.LastSysIds;
import com.lordeTia.util.jackson.ObjectMapperFactory;

import java.util.List;

import org.junit.jupiter.api.Test;

import tools.jackson.databind.json.JsonMapper;

class ReplicationResumeStateJsonTest {

    /**
     * The program's own mapper factory, so the round trip uses the configuration that stored state
     * is written with.
     */
    private final JsonMapper mapper = ObjectMapperFactory.getObjectMapper();

    @Test
    void resumeStateStoredDuringASyncReadsBackWithItsSourceAndTargetAndLastSysIds() throws Exception {
        SourceAndTarget.Id shard = new SourceAndTarget.Id("task_2", "sm_task");
        Range<String> range = Range.atLeast("8");
        // Two slots, of which only slot 0 is set. The read-back list ["9f0a", ""] shows an unset
        // slot as an empty string.
        LastSysIds lastSysIds = LastSysIds.create(2);
        lastSysIds.set(0, "9f0a");
        ReplicationResumeState state = new ReplicationResumeState();
        // Creates the split context for the range that the next line then updates.
        state.getUpsertReplicationResumeState(shard).getResumeSplitContexts().createSplitContexts(List.of(range));
        state.getUpsertReplicationResumeState(shard).getResumeSplitContexts().setLastSuccessfulSysIds(range, lastSysIds);

        ReplicationResumeState restored = mapper.readValue(mapper.writeValueAsString(state), ReplicationResumeState.class);

        assertEquals(List.of(shard), restored.getSourceAndTargetIds());
        assertTrue(restored.hasUpsertReplicationResumeState(SourceAndTarget.Id.fromString("task_2|sm_task")));
        ResumeSplitCtx ctx = restored.getUpsertReplicationResumeState(shard).getSplitContexts().getFirst();
        assertEquals(range, ctx.getRange());
        assertEquals(List.of("9f0a", ""), ctx.getLastSuccessfulSysIds());
        // The element type must survive as LastSysIds, not come back as a plain list.
        assertTrue(ctx.getLastSuccessfulSysIds() instanceof LastSysIds);
    }
}
