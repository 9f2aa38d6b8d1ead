/*
 * Contract for getting and storing the records a RecordsRequest describes, with the context and a
 * ReplicationCallback of the same context type passed along. One overload returns a RecordList;
 * the other takes a RecordList consumer and returns LastSysIds. The deprecated write sends insert
 * and update collections to a DryRunResultWriter.
 */
package com.lordeTia.service.mirror.replication;

import com.lordeTia.dto.snc.RecordList;
import com.lordeTia.service.mirror.replication.impl.diff.dry_run.DryRunResultWriter;
import com.lordeTia.service.mirror.tasks.LastSysIds;

import java.util.Collection;
import java.util.function.Consumer;

public interface RecordsProvider {

    <C extends ReplicationContext> RecordList getAndStoreRecords(RecordsRequest recordsRequest, C context,
                                                                 ReplicationCallback<C> replicationCallback);

    <C extends ReplicationContext> LastSysIds getAndStoreRecords(RecordsRequest recordsRequestIn, C context,
                                                                 ReplicationCallback<C> replicationCallback, Consumer<RecordList> responseConsumer);

    @Deprecated
    void write(DryRunResultWriter writer, Collection<String> toInsert, Collection<String> toUpdate);
}
