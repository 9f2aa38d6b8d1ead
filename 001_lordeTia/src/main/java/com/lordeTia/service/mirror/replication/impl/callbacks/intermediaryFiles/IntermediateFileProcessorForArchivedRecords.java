/*
 * Extends the base intermediary-file processor for archived records. It first gives the migration
 * a writer-executor supplier that names files as archived, then runs the base reset.
 */
package com.lordeTia.service.mirror.replication.impl.callbacks.intermediaryFiles;

import com.lordeTia.dto.MirrorColumns;
import com.lordeTia.mirrordb.intermediaryFile.naming.IntermediaryFileNaming;
import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.job.ViewInfo;
import com.lordeTia.service.mirror.migration.FileWriter;
import com.lordeTia.service.mirror.migration.Migration;
import com.lordeTia.service.mirror.migration.impl.IntermediaryFileExecutorSupplier;
import com.lordeTia.service.mirror.migration.impl.IntermediaryFileMigration;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class IntermediateFileProcessorForArchivedRecords extends IntermediateFileProcessorImpl {
    @Autowired
    private IntermediaryFileExecutorSupplier intermediaryFileExecutorSupplier;

    @Override
    public void beforeReplication(MirrorJobData jobData, Migration migration, MirrorColumns mirrorColumnsToPersist,
                                  ViewInfo viewInfo) {
        // The migration must be an IntermediaryFileMigration; any other type fails here with a
        // ClassCastException.
        IntermediaryFileMigration intermediaryFileMigration = (IntermediaryFileMigration) migration;

        // The supplier is set on the calling thread and for every object type, before the base
        // checks support. The columns must be non-null because toImmutable is called on them, and
        // the column order is kept as given.
        intermediaryFileMigration.setIntermediaryFileWriterExecutorSupplier(intermediaryFileExecutorSupplier.create(
                jobData, mirrorColumnsToPersist.toImmutable(), IntermediaryFileNaming.Type.ARCHIVED,
                FileWriter.ColumnOrder.KEEP, Optional.empty(), viewInfo));

        super.beforeReplication(jobData, migration, mirrorColumnsToPersist, viewInfo);
    }
}
