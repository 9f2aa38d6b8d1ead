/*
 * Logs which columns are excluded from replication for table, view, backup and archive syncs, one
 * log line per table. The exclusion lists come from the sync object's table metadata. A table name
 * is prefixed only when several tables have entries, and an empty list is shown as "-".
 */
package com.lordeTia.service.mirror.tasks;

import com.lordeTia.database.DatabaseType;
import com.lordeTia.domain.snow.SnowColumnEntityList;
import com.lordeTia.domain.snow.SnowColumnEntityListPerTable;
import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.domain.snow.tableMetaData.PrefixedTableName;
import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.scheduler.SyncStart;
import com.lordeTia.util.StringUtilsExtension;

import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class ExcludedColumnsLoggingTask extends BaseMirrorTask {

    @Override
    public void execute(MirrorJobData jobData) {
        log("Preparing a list of excluded columns.");
        SnowColumnEntityListPerTable columnsToExcludePerTable = jobData.getSync().getSnowObject().getTablesMetaData().getColumnsToExcludePerTable();
        // With a single entry the line is just the column list; with two or more, each line reads,
        // for example, "tableA - col1, col2".
        boolean logTableName = columnsToExcludePerTable.getEntrySet().size() > 1;
        for (Map.Entry<PrefixedTableName, SnowColumnEntityList> entry : columnsToExcludePerTable.getEntrySet()) {
            String tableName = logTableName ? entry.getKey() + " - " : "";
            // An empty exclusion list logs "-", so a table with no excluded columns still gets a
            // line.
            String columns = entry.getValue().isEmpty() ? "-" : StringUtilsExtension.join(entry.getValue().getNames(), ", ");
            log("%s", (tableName + columns));
        }
    }

    @Override
    public boolean shouldBeExecuted(SnowEntityDefinitionType type, MirrorTask.IsDiffSync isDiffSync, DatabaseType mirrorDbType, SyncStart syncStart, Long mirrorDbId) {
        return SnowEntityDefinitionType.TABLE_VIEW_BACKUP_AND_ARCHIVE_SET.contains(type);
    }

    @Override
    public String getPrefix() {
        // Supplies this task's prefix in place of the one from the base task.
        return "Excluded columns: ";
    }
}
