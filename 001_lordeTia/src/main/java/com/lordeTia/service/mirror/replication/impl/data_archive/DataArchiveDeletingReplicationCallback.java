/*
 * Deleting callback for data-archive replication whose only customisation is the id column name
 * handed to the inherited deletion logic. It returns sys_id when the archiving plugin runs the AR
 * algorithm and id for every other algorithm.
 */
package com.lordeTia.service.mirror.replication.impl.data_archive;

import com.lordeTia.service.mirror.archivePlugin.DataArchivingPlugin;
import com.lordeTia.service.mirror.replication.impl.callbacks.AbstractDeletingReplicationCallback;
import com.lordeTia.service.mirror.replication.impl.records_by_records.RecordsByRecordsReplicationContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DataArchiveDeletingReplicationCallback<C extends RecordsByRecordsReplicationContext> extends AbstractDeletingReplicationCallback<C> {

    @Autowired
    private DataArchivingPlugin dataArchivingPlugin;

    @Override
    protected String getDeletedIdColumnName() {
        return dataArchivingPlugin.algorithm() == DataArchivingPlugin.Algorithm.AR
                ? "sys_id"
                : "id";
    }

}
