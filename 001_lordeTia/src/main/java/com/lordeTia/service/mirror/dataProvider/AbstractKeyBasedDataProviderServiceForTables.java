/*
 * Provides deleted-record counts and reads records by sys_id keys. Deleted counts come from an
 * audit-delete query, plus, when archiving is enabled, a count of archived records that have not
 * been restored. That archive count uses either per-table AR tables or the archive log table.
 * Record reads build a GetRecords request restricted to the given keys and leave the actual fetch
 * to the subclass through getRecords.
 */
package com.lordeTia.service.mirror.dataProvider;

import com.google.common.collect.ImmutableList;
import com.lordeTia.domain.snow.DataFormat;
import com.lordeTia.dto.MirrorColumns;
import com.lordeTia.dto.snc.RecordList;
import com.lordeTia.service.SysAuditDelete;
import com.lordeTia.service.mirror.DeletedCount;
import com.lordeTia.service.mirror.SysColumns;
import com.lordeTia.service.mirror.SysColumnsList;
import com.lordeTia.service.mirror.archivePlugin.DataArchivingPlugin;
import com.lordeTia.service.mirror.archivePlugin.DataArchivingUtils;
import com.lordeTia.service.mirror.dataProvider.query.QueryProvider;
import com.lordeTia.service.synchronization.task.ReferenceFieldType;
import com.lordeTia.util.StringUtilsExtension;
import com.lordeTia.util.lang.NumberUtils;
import com.lordeTia.ws.SncReferenceFieldType;
import com.lordeTia.ws.SncService;
import com.lordeTia.ws.TableInfo;
import com.lordeTia.ws.requests.SncEncodedQuery;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;

public abstract class AbstractKeyBasedDataProviderServiceForTables extends AbstractKeyBasedDataProviderService {
    private final Logger logger = LoggerFactory.getLogger(getClass());
    @Autowired private SysAuditDelete sysAuditDelete;

    @Override
    public DeletedCount getDeletedCount(
        Long mirrorDbId,
        String tableName,
        List<String> deleteDependencies,
        Date since,
        boolean dataArchivingEnabled,
        TableInfo tableInfo
    ) {
        // The table name, dependencies and since date must be non-null; Spring's Assert throws
        // IllegalArgumentException otherwise.
        Assert.notNull(tableName, "'table' cannot be null");
        Assert.notNull(deleteDependencies, "'deleteDependencies' cannot be null");
        Assert.notNull(since, "'since' cannot be null");
        logger.debug("Requesting count of deleted records for table '{}'.", tableName);
        QueryProvider queryProvider = new QueryProvider(sncDateHelper);
        // The deleted-since condition is built from the audit-delete sys columns and the delete
        // dependencies.
        queryProvider.appendDeletedSince(since, sysAuditDelete.getAuditDeleteSysColumns(), deleteDependencies);
        long deletedCount = sncService.getDeletedCount(queryProvider.get());
        // The value stays null when archiving is disabled, so "not counted" is kept apart from a
        // count of zero.
        Long archivedDeletedCount = null;
        if (dataArchivingEnabled) {
            // With the AR algorithm, the counts of unrestored records are summed over every AR
            // table found for tableName. If no AR table is found, the archived count stays null.
            if (dataArchivingPlugin.algorithm() == DataArchivingPlugin.Algorithm.AR) {
                ImmutableList<String> arTableNames = dataArchivingPlugin.tablesHavingArTable(tableName, sncService);
                for (String arTableName : arTableNames) {
                    SncEncodedQuery query = new SncEncodedQuery("sys_archive_restoredISEMPTY");
                    // The "ar_" prefix is added only when it is missing, e.g. "incident" becomes
                    // "ar_incident" and "ar_incident" is left as is.
                    arTableName = arTableName.startsWith("ar_") ? arTableName : "ar_" + arTableName;
                    long updatedCount = getUpdatedCount(
                        mirrorDbId,
                        arTableName,
                        query,
                        since,
                        DataArchivingUtils.sysColumnWithSysArchiveReplicationColumn.get(0),
                        TableInfo.NO_SYS_SCOPE_COLUMN
                    );
                    archivedDeletedCount = NumberUtils.nullSafeLongAdd(archivedDeletedCount, updatedCount);
                }
            } else {
                // Other algorithms count archive log entries whose source table is one of the
                // dependencies and that are not restored. For dependencies incident and task, the
                // query is "from_tableINincident,task^restoredISEMPTY".
                SncEncodedQuery query = new SncEncodedQuery(
                    "from_tableIN" + StringUtilsExtension.join(deleteDependencies, ",") + "^restoredISEMPTY"
                );
                archivedDeletedCount = getUpdatedCount(
                    mirrorDbId,
                    dataArchivingPlugin.getArchiveLogTableName(),
                    query,
                    since,
                    SysColumns.getDefaultWithoutSysUpdatedOn(),
                    TableInfo.NO_SYS_SCOPE_COLUMN
                );
            }
        }
        return new DeletedCount(deletedCount, archivedDeletedCount);
    }


    @Override
    public RecordList getDataByKeys(
        Long mirrorDbId,
        MirrorColumns columns,
        String tableName,
        List<String> tablePrefixes,
        String commaSeparatedKeys,
        int pageSize,
        SncEncodedQuery encodedQuery,
        Collection<String> excludeColumns,
        SysColumns sysColumns,
        ReferenceFieldType referenceFieldType,
        SncReferenceFieldType sncReferenceFieldType,
        ImmutableList<String> specialExcludedColumns,
        DataFormat dataFormat
    ) {
        // A null reference field type falls back to SYS_IDS.
        if (referenceFieldType == null) {
            referenceFieldType = ReferenceFieldType.SYS_IDS;
        }
        // Works on a copy so that the caller's query is not changed. The sys_id IN restriction is
        // added to every subquery, so that no OR branch can return records outside the keys.
        SncEncodedQuery query = encodedQuery.getCopy();
        query.andAppendToAllSubQueries(sysColumns.getSysIdColumnName(), "IN", commaSeparatedKeys);
        SncService.GetRecords request = new SncService.GetRecords(
            mirrorDbId,
            tableName,
            query,
            pageSize,
            pageSize,
            referenceFieldType,
            sncReferenceFieldType,
            columns.getOriginalNames(),
            excludeColumns,
            specialExcludedColumns,
            SysColumnsList.from(sysColumns),
            Optional.ofNullable(dataFormat)
        );
        // The subclass receives its own copy of the columns.
        return getRecords(request, columns.getCopy());
    }

    /**
     * Fetch hook for subclasses, called with the fully built request.
     */
    protected abstract RecordList getRecords(SncService.GetRecords request, MirrorColumns columns);

    public void setSysAuditDelete(SysAuditDelete sysAuditDelete) {
        this.sysAuditDelete = sysAuditDelete;
    }
}
