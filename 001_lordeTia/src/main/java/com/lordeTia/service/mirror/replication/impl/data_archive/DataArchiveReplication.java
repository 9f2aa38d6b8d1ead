/*
 * Marker interface tying data-archive replication to a records-by-records context; it adds no
 * methods to Replication.
 */
package com.lordeTia.service.mirror.replication.impl.data_archive;

import com.lordeTia.service.mirror.replication.Replication;
import com.lordeTia.service.mirror.replication.impl.records_by_records.RecordsByRecordsReplicationContext;

public interface DataArchiveReplication<C extends RecordsByRecordsReplicationContext> extends Replication<C> {

}
