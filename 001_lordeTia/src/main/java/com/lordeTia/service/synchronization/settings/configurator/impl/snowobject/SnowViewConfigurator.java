/*
 * Configures the columns to synchronize for a view, which spans several snow tables. For every
 * table the view DTO lists as included, it looks for table entities of the view with the same sys
 * id and prefix. For each match it narrows the chosen and excluded identifiers to that prefix,
 * records the table's order in the view, and runs the column and index configurators on that
 * table's lists. View tables with no matching DTO entry are left unconfigured.
 */
package com.lordeTia.service.synchronization.settings.configurator.impl.snowobject;

import com.lordeTia.domain.snow.SnowColumnEntityListWrapper;
import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.domain.snow.SnowObjectEntity;
import com.lordeTia.domain.snow.SnowTableEntity;
import com.lordeTia.domain.snow.SnowViewEntity;
import com.lordeTia.dto.snc.AbstractSncObject;
import com.lordeTia.dto.snc.ColumnIdentifierSet;
import com.lordeTia.dto.snc.TableOfView;
import com.lordeTia.dto.snc.View;
import com.lordeTia.service.mirror.dialect.dataType.ColumnMappings;
import com.lordeTia.service.synchronization.schemaUpdate.ChangesDetectorFeatures;
import com.lordeTia.service.synchronization.settings.configurator.SyncInfo;
import com.lordeTia.service.synchronization.settings.configurator.TableColumnConfigurator;
import com.lordeTia.util.collections.StringList;

import org.springframework.stereotype.Component;
import org.springframework.util.ObjectUtils;

@Component
public class SnowViewConfigurator extends AbstractObjectConfigurator {

    @Override
    protected void configureColumnsToSync(SnowObjectEntity snowObject, ColumnIdentifierSet columns, ColumnIdentifierSet columnsToExcludeId,
                                          ColumnMappings columnMappings, AbstractSncObject sncObject, ChangesDetectorFeatures changesDetectorFeatures, SyncInfo syncInfo) {

        SnowViewEntity snowView = (SnowViewEntity) snowObject;
        View viewDto = (View) sncObject;
        TableColumnConfigurator columnConfigurator = strategy.find(snowObject, TableColumnConfigurator.class);

        // Each DTO table is compared with every view table, so two entity tables sharing one sys
        // id and prefix would both be configured from the same DTO entry.
        for (TableOfView table : viewDto.getTablesIncluded()) {
            for (SnowTableEntity snowTable : snowView.getTables()) {
                // nullSafeEquals counts two nulls as equal, so a table with a null sys id matches
                // a DTO entry whose sys id is also null.
                boolean sysIdEquals = ObjectUtils.nullSafeEquals(snowTable.getSysId(), table.getSysIdOfSysDbView());
                // Matching on prefix as well as sys id keeps entries of one table with different
                // prefixes apart, so each gets only its own columns.
                boolean prefixEquals = ObjectUtils.nullSafeEquals(snowTable.getPrefix(), table.getPrefix());
                if (sysIdEquals && prefixEquals) {
                    SnowColumnEntityListWrapper columnsToSync = snowTable.getColumns();
                    SnowColumnEntityListWrapper columnsToExclude = snowTable.getExcludedColumns();
                    SnowColumnEntityListWrapper latestColumns = snowTable.getLatestColumns();
                    // Only identifiers carrying this table's prefix are passed on, and the
                    // exclusion set below is filtered the same way.
                    StringList columnsSysIdsToSync = columns.findByPrefix(snowTable.getPrefix()).getSysIds();
                    StringList columnsSysIdsToExclude = columnsToExcludeId.findByPrefix(snowTable.getPrefix()).getSysIds();
                    // Copies the DTO's order onto the entity before its columns are configured.
                    snowTable.setOrderInView(table.getOrder());
                    columnConfigurator.configure(
                            columnsToSync,
                            columnsToExclude,
                            latestColumns,
                            columnsSysIdsToSync,
                            columnsSysIdsToExclude,
                            columnMappings,
                            changesDetectorFeatures,
                            snowObject.getDataFormat(),
                            syncInfo);
                    // Index configuration uses this table's own column lists, right after its
                    // column configuration.
                    indexConfigurator.configure(columnsToSync, latestColumns, changesDetectorFeatures);
                }
            }
        }
    }

    @Override
    public boolean supports(Object type) {
        return SnowEntityDefinitionType.VIEW == type;
    }

}
