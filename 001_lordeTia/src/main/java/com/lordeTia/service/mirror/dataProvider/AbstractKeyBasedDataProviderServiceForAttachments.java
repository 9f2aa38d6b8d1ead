/*
 * Supplies keys, counts and record data for a table's attachments, with keys and counts coming
 * from 'sys_attachment' and the record data from the tables provider. Key retrieval takes one of
 * two paths. With an empty encoded query, the tables provider pages 'sys_attachment' filtered by
 * table_name. Otherwise, attachment rows are read first, and the parent table is then asked which
 * of their table_sys_id values match the query, so that only attachments of matching parent
 * records survive. Deleted counts are not supported and always throw.
 */
package com.lordeTia.service.mirror.dataProvider;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Range;
import com.lordeTia.domain.snow.DataFormat;
import com.lordeTia.dto.MirrorColumn;
import com.lordeTia.dto.MirrorColumns;
import com.lordeTia.dto.snc.AggregateResponse;
import com.lordeTia.dto.snc.Key;
import com.lordeTia.dto.snc.Keys;
import com.lordeTia.dto.snc.RecordList;
import com.lordeTia.dto.snc.RecordRow;
import com.lordeTia.service.LordeTiaException;
import com.lordeTia.service.mirror.DeletedCount;
import com.lordeTia.service.mirror.SysColumns;
import com.lordeTia.service.mirror.SysColumnsList;
import com.lordeTia.service.mirror.dataProvider.attachments.AttachmentCounter;
import com.lordeTia.service.mirror.dataProvider.attachments.AttachmentDataProviderSupport;
import com.lordeTia.service.mirror.job.SynchronizationTable;
import com.lordeTia.service.mirror.tasks.LastSysIds;
import com.lordeTia.service.synchronization.task.ReferenceFieldType;
import com.lordeTia.util.SncDateHelper;
import com.lordeTia.util.StringUtilsExtension;
import com.lordeTia.ws.SncReferenceFieldType;
import com.lordeTia.ws.TableInfo;
import com.lordeTia.ws.requests.SncEncodedQuery;
import com.lordeTia.ws.requests.SncTables;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.util.Assert;

/**
 * Support for special case - attachments.
 * Keys and counts are obtained via 'sys_attachment', while the record data are read
 * through the data provider for tables.
 */
public abstract class AbstractKeyBasedDataProviderServiceForAttachments extends AbstractKeyBasedDataProviderService {
    /**
     * Tables provider that this class hands its record reads, 'sys_attachment' key paging and
     * parent-table key lookups to.
     */
    @Autowired @Qualifier("keyBasedDataProviderServiceForTables") private KeyBasedDataProviderService dataProviderForTables;
    @Autowired private SncDateHelper sncDateHelper;
    @Autowired private AttachmentCounter attachmentCounter;
    @Autowired private AttachmentDataProviderSupport attachmentDataProviderSupport;
    /**
     * {@inheritDoc}
     * Data provider for tables is used.
     * @param tableName not the attachments table, but the table the attachments are attached to
     */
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
        return dataProviderForTables.getDataByKeys(
            mirrorDbId,
            columns,
            tableName,
            tablePrefixes,
            commaSeparatedKeys,
            pageSize,
            encodedQuery,
            excludeColumns,
            sysColumns,
            referenceFieldType,
            sncReferenceFieldType,
            specialExcludedColumns,
            dataFormat
        );
    }

    /**
     * {@inheritDoc}
     * @param tableName not the attachments table, but the table the attachments are attached to
     */
    @Override
    public AggregateResponse getUpdatedCountAndMaxUpdatedDate(
        Long mirrorDbId,
        String tableName,
        SncEncodedQuery query,
        Date since,
        SysColumns sysColumns,
        boolean dataArchivingEnabled,
        TableInfo tableInfo
    ) {
        // Counting goes only through AttachmentCounter; dataArchivingEnabled and tableInfo are
        // ignored here.
        return attachmentCounter.count(mirrorDbId, tableName, query, since, sysColumns, true);
    }

    /**
     * {@inheritDoc}
     * @param tableName not the attachments table, but the table the attachments are attached to
     */
    @Override
    public long getUpdatedCount(
        Long mirrorDbId,
        String tableName,
        SncEncodedQuery query,
        Date since,
        SysColumns sysColumns,
        TableInfo tableInfo
    ) {
        // A null count from the counter is reported as 0, so callers always get a number.
        AggregateResponse response = attachmentCounter.count(mirrorDbId, tableName, query, since, sysColumns, false);
        return (response.getCount() == null) ? 0 : response.getCount();
    }

    /**
     * Counting deleted attachments is not supported.
     * @throws LordeTiaException always
     */
    @Override
    public DeletedCount getDeletedCount(
        Long mirrorDbId,
        String sncTableName,
        List<String> parentTables,
        Date since,
        boolean dataArchivingEnabled,
        TableInfo tableInfo
    ) {
        // Always throws, whatever the arguments, so a caller asking attachments for deleted counts
        // fails at once.
        throw new LordeTiaException("LordeTia does not support retrieval of deleted count for attachments. [getDeletedCount]");
    }

    /**
     * Same as the full overload, with IncludeAnotherColumns.DISABLED so that no extra columns are
     * requested with the keys.
     */
    @Override
    public Keys getUpdatedKeys(
        Long mirrorDbId,
        String tableName,
        SncEncodedQuery query,
        Date since,
        LastSysIds lastSysIds,
        Integer pageSize,
        SysColumnsList sysColumnsList,
        Range<String> range,
        Range<String> floatingRange,
        List<String> prefixes
    ) {
        return getUpdatedKeys(
            mirrorDbId,
            tableName,
            query,
            since,
            lastSysIds,
            pageSize,
            sysColumnsList,
            range,
            floatingRange,
            IncludeAnotherColumns.DISABLED,
            prefixes
        );
    }

    @Override
    public Keys getUpdatedKeys(
        Long mirrorDbId,
        String tableName,
        SncEncodedQuery query,
        Date since,
        LastSysIds lastSysIds,
        Integer pageSize,
        SysColumnsList sysColumnsList,
        Range<String> range,
        Range<String> floatingRange,
        IncludeAnotherColumns includeDateColumn,
        List<String> prefixes
    ) {
        // Attachments are paged by a single cursor, so exactly one last sys_id and one SysColumns
        // are required; Spring's Assert throws IllegalArgumentException otherwise.
        Assert.notNull(lastSysIds, "LastSysIds must not be null.");
        Assert.isTrue(lastSysIds.size() == 1, "There must be just one LastSysId.");
        Assert.notNull(sysColumnsList, "SysColumnsList must not be null.");
        Assert.isTrue(sysColumnsList.size() == 1, "There must be just one SysColumnsList.");
        String lastSysId = lastSysIds.getFirst();
        // A non-null, non-empty query has to be checked against the parent table; otherwise
        // attachments can be paged straight from 'sys_attachment'.
        if (query != null && !query.isEmpty()) {
            return getAttachmentKeysForNonEmptyEncodedQuery(
                mirrorDbId,
                tableName,
                query,
                since,
                lastSysId,
                pageSize,
                range,
                sysColumnsList,
                includeDateColumn
            );
        }
        return getUpdatedAttachmentKeysForEmptyEncodedQuery(
            mirrorDbId,
            tableName,
            since,
            lastSysId,
            pageSize,
            range,
            floatingRange,
            includeDateColumn
        );
    }

    /**
     * The caller's SysColumnsList is not used on this path; the sys columns, prefixes and column
     * set of 'sys_attachment' are used instead. Only the date and id include flags of
     * includeDateColumn are carried over. For tableName "incident", the query is
     * "table_name=incident".
     */
    private Keys getUpdatedAttachmentKeysForEmptyEncodedQuery(
        Long mirrorDbId,
        String tableName,
        Date since,
        String lastSysId,
        int pageSize,
        Range<String> range,
        Range<String> floatingRange,
        IncludeAnotherColumns includeDateColumn
    ) {
        LastSysIds lastSysIds = LastSysIds.from(lastSysId);
        SynchronizationTable sysAttachmentTable = SncTables.SYS_ATTACHMENT;
        return dataProviderForTables.getUpdatedKeys(
            mirrorDbId,
            sysAttachmentTable.getName(),
            new SncEncodedQuery("table_name=" + tableName),
            since,
            lastSysIds,
            pageSize,
            sysAttachmentTable.getSysColumnsList(),
            range,
            floatingRange,
            new IncludeAnotherColumns(
                includeDateColumn.isIncludeDateColumn(),
                includeDateColumn.isIncludeIdColumn(),
                sysAttachmentTable.getColumns()
            ),
            sysAttachmentTable.getTablesPrefixes()
        );
    }

    /**
     * Reads one page of attachment rows for tableName, keeps those whose parent record matches
     * encodedQuery, and returns their sys_ids, with dates when requested.
     */
    private Keys getAttachmentKeysForNonEmptyEncodedQuery(
        Long mirrorDbId,
        String tableName,
        SncEncodedQuery encodedQuery,
        Date since,
        String lastSysId,
        int pageSize,
        Range<String> range,
        SysColumnsList sysColumnsList,
        IncludeAnotherColumns includeDateColumn
    ) {
        MirrorColumns mirrorColumns = MirrorColumns.getAttachmentAndMirrorTableSysIdColumns();
        List<String> includeColumns = new ArrayList<>();
        // sys_id becomes the returned key, and table_sys_id is needed to look up the parent
        // record.
        includeColumns.add("sys_id");
        includeColumns.add("table_sys_id");
        // Replication date columns are fetched, and registered as datetime mirror columns, only
        // when the caller wants dates on the keys.
        if (includeDateColumn.isIncludeDateColumn()) {
            for (String replicationDateColumn : SncTables.SYS_ATTACHMENT.getSysColumns().getReplicationDateColumns()) {
                includeColumns.add(replicationDateColumn);
                mirrorColumns.addDatetimeCalendarConvertedColumn(MirrorColumn.createDateTimeMirrorColumn(replicationDateColumn));
            }
        }
        RecordList data = attachmentDataProviderSupport.getUpdatedDataFromAttachmentTable(
            mirrorDbId,
            tableName,
            includeColumns,
            mirrorColumns,
            since,
            lastSysId,
            pageSize,
            range
        );
        // Parent sys_ids of this page as CSV, in row order; this list drives both the parent
        // lookup and the filtering below.
        String commaSeparatedTableSysIds = data.columnValuesAsCsv("table_sys_id");
        Keys sncTableKeys = Keys.empty();
        if (!data.isEmpty()) {
            // Skipped for an empty page, which leaves sncTableKeys empty. The query is copied
            // before sys_idIN is appended to every subquery, so the caller's query is not changed.
            // The limit is data.size(), since at most one parent per attachment row can match.
            sncTableKeys = dataProviderForTables.getKeys(
                mirrorDbId,
                tableName,
                encodedQuery.getCopy().andAppendToAllSubQueries("sys_idIN" + commaSeparatedTableSysIds),
                sysColumnsList,
                data.size()
            );
        }
        // The inner subtraction gives the parent ids the parent table did not return, and the
        // outer one removes them from the page's ids. Example: page ids a,b,c and returned keys
        // a,c give inner b, then a,c.
        List<String> validKeys = StringUtilsExtension.subtractCsv(
            commaSeparatedTableSysIds,
            String.join(",", StringUtilsExtension.subtractCsv(commaSeparatedTableSysIds, sncTableKeys.getCommaSeparatedKeys()))
        );

        List<Key> validAttachmentKeys = new ArrayList<>(validKeys.size());
        for (RecordRow row : data) {
            // Attachment rows whose parent failed the query are dropped here.
            if (validKeys.contains((String) row.getRawValue("table_sys_id"))) {
                String sysId = (String) row.getRawValue("sys_id");
                Date sysUpdatedOn = null;
                if (includeDateColumn.isIncludeDateColumn()) {
                    String sysUpdatedOnStr = (String) row.getRawValue("sys_updated_on");
                    // Dates are parsed as UTC from the raw sys_updated_on value; without the
                    // include flag, the key's date stays null.
                    sysUpdatedOn = sncDateHelper.parseObjectToDate(sysUpdatedOnStr, "UTC");
                }
                validAttachmentKeys.add(new Key(sysId, sysUpdatedOn, null));
            }
        }
        // The cursor comes from the last row of the whole page, not the last kept row, so paging
        // moves past attachments that were filtered out. An empty page gives a null cursor.
        return Keys.fromKeysCollection(validAttachmentKeys, getSysIdOfTheLastRow(data));
    }

    private String getSysIdOfTheLastRow(RecordList data) {
        return data
                .getMaybeLast()
                .map(last -> last.getValueOfColumn("sys_id"))
                .orElse(null);
    }
}
