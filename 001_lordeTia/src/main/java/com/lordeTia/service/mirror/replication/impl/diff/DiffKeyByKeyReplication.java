package com.lordeTia.service.mirror.replication.impl.diff;

import com.lordeTia.service.mirror.replication.Replication;

/**
 * Interface defining the contract for key-by-key replication operations tailored to differential updates.
 * This interface extends {@link Replication} by specializing in handling differential (i.e., changed or new records)
 * replication between ServiceNow and a mirror database.
 *
 * @param <C> A generic parameter that specifies the context type, which is derived from {@link DiffKeyByKeyReplicationContext},
 *            allowing for specific handling of different context configurations or states during the differential replication.
 */
public interface DiffKeyByKeyReplication<C extends DiffKeyByKeyReplicationContext> extends Replication<C> {
}
