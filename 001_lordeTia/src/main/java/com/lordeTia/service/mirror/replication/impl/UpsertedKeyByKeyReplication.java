/*
 * Marker interface tying upserted key-by-key replications to the Replication contract, adding no
 * methods.
 */
package com.lordeTia.service.mirror.replication.impl;

import com.lordeTia.service.mirror.replication.Replication;
import com.lordeTia.service.mirror.replication.ReplicationContext;

public interface UpsertedKeyByKeyReplication<C extends ReplicationContext> extends Replication<C> {}
