/*
 * Builds filesystem migrations that write table rows as CSV. createMigration receives an output
 * stream initializer and the job data, and wraps a CsvFileWriter in a TablesToFilesystem migration
 * named after the source table. getBackupFormat reports CSV as the format.
 */
package com.lordeTia.service.mirror.migration.factory;

import com.lordeTia.domain.snow.BackupFormat;
import com.lordeTia.mirrordb.config.AuditColumnsConfig;
import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.logger.impl.ColumnsLogger;
import com.lordeTia.service.mirror.migration.Migration;
import com.lordeTia.service.mirror.migration.OutputStreamInitializer;
import com.lordeTia.service.mirror.migration.impl.CsvFileWriter;
import com.lordeTia.service.mirror.migration.impl.TablesToFilesystem;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * <b>Abstract table and its archive to filesystem(CSV).</b>
 */
@Component
public class TablesToCsvFileMigrationFactory
    extends AbstractTablesToFilesystemMigrationFactory {

    @Autowired
    private AuditColumnsConfig auditColumnsConfig;

    @Autowired
    private ColumnsLogger columnsLogger;

    @Override
    protected Migration createMigration(
        OutputStreamInitializer outputStreamInitializer,
        MirrorJobData mirrorJobData
    ) {
        // The writer receives the immutable form of the job's columns to sync, the audit column
        // settings and the columns logger. The migration itself is named after the source table.
        return new TablesToFilesystem(
            new CsvFileWriter(
                outputStreamInitializer,
                mirrorJobData.getMirrorColumnsToSync().toImmutable(),
                auditColumnsConfig,
                columnsLogger
            ),
            mirrorJobData.getSncTable().getName()
        );
    }

    @Override
    protected BackupFormat getBackupFormat() {
        return BackupFormat.CSV;
    }
}
