/*
 * Configurator for the archive snow object type. After the base class work, it passes the computed
 * sync and exclude sys ids to a TableColumnConfigurator, chosen by strategy lookup for this
 * object, together with the archive's current, excluded and latest columns. It then configures
 * indexes from the archive's columns and latest columns.
 */
package com.lordeTia.service.synchronization.settings.configurator.impl.snowobject;

import com.lordeTia.domain.snow.SnowArchiveEntity;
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
public class SnowArchiveConfigurator extends AbstractObjectConfigurator
{
    @Override
    protected void configureColumnsToSync(SnowObjectEntity snowObject, ColumnIdentifierSet columns, ColumnIdentifierSet columnsToExclude, ColumnMappings columnMappings, AbstractSncObject sncObject, ChangesDetectorFeatures changesDetectorFeatures, SyncInfo syncInfo)
    {
        // configure latest Archive data structure to sync
        SnowArchiveEntity snowArchiveEntity = (SnowArchiveEntity) snowObject;

        // The strategy picks the column configurator that matches this snow object.
        TableColumnConfigurator columnConfigurator = strategy.find(snowObject, TableColumnConfigurator.class);
        // Only sys ids are passed on. The exclude set is dereferenced without a null check, and
        // the following index step reads the columns this call has just configured.
        columnConfigurator.configure(
                snowArchiveEntity.getColumns(),
                snowArchiveEntity.getExcludedColumns(),
                snowArchiveEntity.getLatestColumns(),
                columns.getSysIds(),
                columnsToExclude.getSysIds(),
                columnMappings,
                changesDetectorFeatures,
                snowObject.getDataFormat(),
                syncInfo
        );
        // index configuration
        indexConfigurator.configure(snowArchiveEntity.getColumns(), snowArchiveEntity.getLatestColumns(), changesDetectorFeatures);
    }

    @Override
    public boolean supports(Object type)
    {
        // Matches only the archive enum constant, by reference.
        return SnowEntityDefinitionType.ARCHIVE == type;
    }
}
