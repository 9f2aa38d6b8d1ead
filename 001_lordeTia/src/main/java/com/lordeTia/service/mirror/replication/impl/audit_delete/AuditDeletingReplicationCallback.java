/*
 * Provides the parent deleting callback with documentkey as the column that holds the id of the
 * deleted record.
 */
package com.lordeTia.service.mirror.replication.impl.audit_delete;

import com.lordeTia.service.mirror.replication.impl.GetKeysGetRecordsReplicationContext;
import com.lordeTia.service.mirror.replication.impl.callbacks.AbstractDeletingReplicationCallback;

import org.springframework.stereotype.Component;

@Component
public class AuditDeletingReplicationCallback<C extends GetKeysGetRecordsReplicationContext> extends AbstractDeletingReplicationCallback<C> {
    @Override
    protected String getDeletedIdColumnName() {
        return "documentkey";
    }
}
