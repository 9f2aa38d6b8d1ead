/*
 * Adds no methods to Replication. It exists as a separate type for audit-delete replications,
 * bound to get-keys/get-records contexts.
 */
package com.lordeTia.service.mirror.replication.impl.audit_delete;

import com.lordeTia.service.mirror.replication.Replication;
import com.lordeTia.service.mirror.replication.impl.GetKeysGetRecordsReplicationContext;

public interface AuditDeletingReplication<C extends GetKeysGetRecordsReplicationContext> extends Replication<C> {
}
