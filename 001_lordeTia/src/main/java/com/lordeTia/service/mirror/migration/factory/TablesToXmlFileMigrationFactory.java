/*
 * Builds filesystem migrations that write table rows as XML. The XmlFileWriter gets the columns to
 * sync, the sync start time and the date helper, and is wrapped in a TablesToFilesystem migration
 * named after the source table.
 */
package com.lordeTia.service.mirror.migration.factory;

import com.lordeTia.domain.snow.BackupFormat;
import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.migration.Migration;
import com.lordeTia.service.mirror.migration.OutputStreamInitializer;
import com.lordeTia.service.mirror.migration.impl.TablesToFilesystem;
import com.lordeTia.service.mirror.migration.impl.XmlFileWriter;
import com.lordeTia.util.SncDateHelper;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * <b>Abstract table and its archive to filesystem(XML).</b>
 */
@Component
public class TablesToXmlFileMigrationFactory
    extends AbstractTablesToFilesystemMigrationFactory {

    @Autowired
    private SncDateHelper sncDateHelper;

    @Override
    protected Migration createMigration(
        OutputStreamInitializer outputStreamInitializer,
        MirrorJobData mirrorJobData
    ) {
        // Passes the sync start time to the writer, so every file of one run gets the same
        // instant.
        return new TablesToFilesystem(
            new XmlFileWriter(
                outputStreamInitializer,
                mirrorJobData.getMirrorColumnsToSync(),
                mirrorJobData.getSyncStart().getStartedAt(),
                sncDateHelper
            ),
            mirrorJobData.getSncTable().getName()
        );
    }

    @Override
    protected BackupFormat getBackupFormat() {
        return BackupFormat.XML;
    }
}
