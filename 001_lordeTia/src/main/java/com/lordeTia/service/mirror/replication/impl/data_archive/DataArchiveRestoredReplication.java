/*
 * Marker interface for restored-archive replication over a get-keys/get-records context, adding no
 * methods to Replication.
 */
package com.lordeTia.service.mirror.replication.impl.data_archive;

import com.lordeTia.service.mirror.replication.Replication;
import com.lordeTia.service.mirror.replication.impl.GetKeysGetRecordsReplicationContext;

public interface DataArchiveRestoredReplication<C extends GetKeysGetRecordsReplicationContext> extends Replication<C> {
}
