/*
 * Derives sys columns from a synchronization's object. For a view, each underlying table gets its
 * own entry with names carrying that table's prefix. Any other object gets one entry with the
 * plain default names. The update column is kept only when the latest column metadata contains it,
 * and the sync's incremental column becomes the replication column. supports returns true for
 * every input.
 */
package com.lordeTia.service.mirror;

import com.google.common.collect.ImmutableList;
import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.domain.snow.SnowObjectEntity;
import com.lordeTia.domain.snow.SnowTableEntity;
import com.lordeTia.domain.snow.SnowViewEntity;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.service.logging.TaskLogger;

import org.springframework.stereotype.Component;

@Component
public class SysColumnsProviderImpl implements SysColumnsProvider {

    private final TaskLogger taskLogger;

    public SysColumnsProviderImpl(TaskLogger taskLogger) {
        this.taskLogger = taskLogger;
    }

    @Override
    public SysColumnsList getSysColumns(final SynchronizationEntity sync) {
        SnowObjectEntity snowObject = sync.getSnowObject();

        final SysColumnsList sysColumnsList;

        if (snowObject instanceof SnowViewEntity snowView) {
            ImmutableList.Builder<SysColumns> sysColumnsListBuilder = ImmutableList.builderWithExpectedSize(snowView.getTables().size());

            for (SnowTableEntity table : snowView.getTables()) {

                String replicationColumn = null;
                // The incremental column goes only to tables whose prefix it starts with, followed
                // by "_". Example: prefix inc with incremental column inc_sys_updated_on gives
                // that table [inc_sys_updated_on], while other tables get an empty replication
                // list.
                if (sync.getIncrementalColumn() != null && sync.getIncrementalColumn().startsWith(table.getPrefix() + "_")) {
                    replicationColumn = sync.getIncrementalColumn();
                }

                // The update-column check uses the prefixed name, for example inc_sys_updated_on,
                // because view columns carry the table prefix.
                final SysColumns sysColumns = getSysColumns(snowObject.getType(), table.getPrefix(), table.getLatestColumns().getNames().contains(table.getPrefix() + "_" + SysColumns.DEFAULT_UPDATED_ON_COLUMN_NAME), replicationColumn);
                sysColumnsListBuilder.add(sysColumns);
            }

            // Uses getInstance, so a one-table view whose entry came back as the shared DEFAULT
            // yields the shared default list.
            sysColumnsList = SysColumnsList.getInstance(sysColumnsListBuilder.build());
        } else {
            // For non-views, sys_updated_on is looked up across all tables' merged latest column
            // names.
            SysColumns sysColumns = getSysColumns(snowObject.getType(), null, snowObject.getTablesMetaData().getLatestColumnsPerTable().getAllNamesMerged().contains(SysColumns.DEFAULT_UPDATED_ON_COLUMN_NAME), sync.getIncrementalColumn());
            sysColumnsList = SysColumnsList.from(sysColumns);
        }

        if (taskLogger.isDebugEnabled()) {
            taskLogger.logDebug("SysColumnsList: {}", sysColumnsList, getClass());
        }

        return sysColumnsList;
    }

    private SysColumns getSysColumns(SnowEntityDefinitionType type, String tablePrefix, boolean hasUpdatedOnColumn, String replicationColumn) {
        // For a view, all three names get the table prefix, and a null prefix leaves them
        // unprefixed. Both branches go through SysColumns.get, so default values come back as its
        // shared instance. A null replication column becomes an empty list, which makes get build
        // a new object.
        if (SnowEntityDefinitionType.VIEW == type) {

            String createdOnColumnName = getPrefixedColumnName(tablePrefix, SysColumns.DEFAULT_CREATED_ON_COLUMN_NAME);
            String updatedOnColumnName = getPrefixedColumnName(tablePrefix, SysColumns.DEFAULT_UPDATED_ON_COLUMN_NAME);
            String sysIdColumnName = getPrefixedColumnName(tablePrefix, SysColumns.DEFAULT_SYS_ID_COLUMN_NAME);

            return SysColumns.get(createdOnColumnName, getUpdatedOnColumn(hasUpdatedOnColumn, updatedOnColumnName), sysIdColumnName, replicationColumn != null ? ImmutableList.of(replicationColumn) : ImmutableList.of());
        } else {
            return SysColumns.get(SysColumns.DEFAULT_CREATED_ON_COLUMN_NAME, getUpdatedOnColumn(hasUpdatedOnColumn, SysColumns.DEFAULT_UPDATED_ON_COLUMN_NAME), SysColumns.DEFAULT_SYS_ID_COLUMN_NAME, replicationColumn != null ? ImmutableList.of(replicationColumn) : ImmutableList.of());
        }
    }

    private String getUpdatedOnColumn(boolean hasUpdatedOnColumn, String columnName) {
        return hasUpdatedOnColumn ? columnName : null;
    }

    private String getPrefixedColumnName(String prefix, String columnName) {

        final String prefixedColumnName;
        if (prefix != null) {
            prefixedColumnName = prefix + "_" + columnName;
        } else {
            prefixedColumnName = columnName;
        }
        return prefixedColumnName;
    }


    @Override
    public boolean supports(Object object) {
        return true;
    }

}
