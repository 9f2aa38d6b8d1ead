/*
 * Configures which columns of a single-table snow object are synchronized. It casts the object to
 * a table entity and looks up the column configurator for that object. It applies the chosen and
 * excluded column sys ids to the table's current, excluded and latest column lists. It then hands
 * the same lists to the inherited index configurator, and supports selects it for TABLE
 * definitions.
 */
package com.lordeTia.service.synchronization.settings.configurator.impl.snowobject;

import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.domain.snow.SnowObjectEntity;
import com.lordeTia.domain.snow.SnowTableEntity;
import com.lordeTia.dto.snc.AbstractSncObject;
import com.lordeTia.dto.snc.ColumnIdentifierSet;
import com.lordeTia.service.mirror.dialect.dataType.ColumnMappings;
import com.lordeTia.service.synchronization.schemaUpdate.ChangesDetectorFeatures;
import com.lordeTia.service.synchronization.settings.configurator.SyncInfo;
import com.lordeTia.service.synchronization.settings.configurator.TableColumnConfigurator;

import org.springframework.stereotype.Component;

@Component
public class SnowTableConfigurator extends AbstractObjectConfigurator {

    @Override
    protected void configureColumnsToSync(SnowObjectEntity snowObject, ColumnIdentifierSet columns, ColumnIdentifierSet columnsToExclude, ColumnMappings columnMappings,
                                          AbstractSncObject sncObject, ChangesDetectorFeatures changesDetectorFeatures, SyncInfo syncInfo) {
        // The cast throws ClassCastException for any non-table object, so this must only run for
        // objects that supports accepted as TABLE.
        SnowTableEntity snowTableEntity = (SnowTableEntity) snowObject;
        TableColumnConfigurator columnConfigurator = strategy.find(snowObject, TableColumnConfigurator.class);

        columnConfigurator.configure(snowTableEntity.getColumns(), snowTableEntity.getExcludedColumns(), snowTableEntity.getLatestColumns(),
                columns.getSysIds(), columnsToExclude.getSysIds(), columnMappings,
                changesDetectorFeatures, snowObject.getDataFormat(), syncInfo);
        // Runs after the column step and receives the same column and latest-column wrappers,
        // together with the change-detector features.
        indexConfigurator.configure(snowTableEntity.getColumns(), snowTableEntity.getLatestColumns(), changesDetectorFeatures);
    }

    @Override
    public boolean supports(Object type) {
        return SnowEntityDefinitionType.TABLE == type;
    }

}
