package com.lordeTia.service.mirror.tasks;

import com.lordeTia.dto.MirrorColumns;
import com.lordeTia.service.mirror.MirrorJobData;

import org.springframework.stereotype.Component;

/**
 * Puts the columns of the synchronization (the ServiceNow columns and the audit columns) into the
 * job data, where creating the mirror table and the replication read them.
 */
@Component
public class PrepareColumnsToSynchronizeTask extends AbstractPrepareColumnsToSynchronizeTask {

    @Override
    protected MirrorColumns createMirrorColumns(MirrorJobData mirrorJobData) {
        return mirrorColumnUtils.createMirrorColumns(mirrorJobData.getSync());
    }
}
