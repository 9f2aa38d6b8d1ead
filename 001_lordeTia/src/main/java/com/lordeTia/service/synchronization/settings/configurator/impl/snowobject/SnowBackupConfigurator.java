/*
 * Configurator for the backup snow object type. After the base class work, it hands the computed
 * sync and exclude sys ids, together with the backup's current, excluded and latest columns, to a
 * TableColumnConfigurator chosen by strategy lookup. Unlike the archive configurator, it runs no
 * index configuration step.
 */
package com.lordeTia.service.synchronization.settings.configurator.impl.snowobject;

import com.lordeTia.domain.snow.SnowBackupEntity;
import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.domain.snow.SnowObjectEntity;
import com.lordeTia.dto.snc.AbstractSncObject;
import com.lordeTia.dto.snc.ColumnIdentifierSet;
import com.lordeTia.service.mirror.dialect.dataType.ColumnMappings;
import com.lordeTia.service.synchronization.schemaUpdate.ChangesDetectorFeatures;
import com.lordeTia.service.synchronization.settings.configurator.SyncInfo;
import com.lordeTia.service.synchronization.settings.configurator.TableColumnConfigurator;

import org.springframework.stereotype.Component;

@Component
public class SnowBackupConfigurator extends AbstractObjectConfigurator
{
    @Override
    protected void configureColumnsToSync(SnowObjectEntity snowObject, ColumnIdentifierSet columns, ColumnIdentifierSet columnsToExclude, ColumnMappings columnMappings, AbstractSncObject sncObject, ChangesDetectorFeatures changesDetectorFeatures, SyncInfo syncInfo)
    {
        // A null sync set becomes an empty set, so getSysIds below can be called; the exclude set
        // gets no such default.
        if (columns == null)
            columns = new ColumnIdentifierSet();

        // The cast assumes a SnowBackupEntity; any other object throws ClassCastException.
        SnowBackupEntity snowBackupEntity = (SnowBackupEntity) snowObject;

        // The strategy picks the column configurator that matches this snow object.
        TableColumnConfigurator tableColumnConfigurator = strategy.find(snowObject, TableColumnConfigurator.class);
        tableColumnConfigurator.configure(
                snowBackupEntity.getColumns(),
                snowBackupEntity.getExcludedColumns(),
                snowBackupEntity.getLatestColumns(),
                columns.getSysIds(),
                columnsToExclude.getSysIds(),
                columnMappings,
                changesDetectorFeatures,
                snowObject.getDataFormat(),
                syncInfo
        );
    }

    @Override
    public boolean supports(Object type)
    {
        // Matches only the backup enum constant, by reference.
        return SnowEntityDefinitionType.BACKUP == type;
    }
}
