package com.lordeTia.service.mirror.tasks;

import com.lordeTia.dto.MirrorColumns;
import com.lordeTia.service.mirror.MirrorJobData;

import org.springframework.stereotype.Component;

/**
 * Puts the ServiceNow columns of the synchronization into the job data, where creating the mirror table
 * (which adds the audit columns to its copy) and the replication read them.
 */
@Component
public class PrepareColumnsToSynchronizeTask extends AbstractPrepareColumnsToSynchronizeTask {

    @Override
    protected MirrorColumns createMirrorColumns(MirrorJobData mirrorJobData) {
        return mirrorColumnUtils.createMirrorColumnsFromSnowObject(mirrorJobData.getSync().getSnowObject(),
                mirrorJobData.getSync().getReferenceFieldType());
    }
}
