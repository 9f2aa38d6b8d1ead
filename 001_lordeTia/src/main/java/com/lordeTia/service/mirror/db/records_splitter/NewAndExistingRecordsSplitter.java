/*
 * Sorts a batch of incoming records by what the mirror table already holds for each sysId. When
 * checkUpdates is set, it loads the stored sysId and first replication date for the batch from the
 * DAO and builds the same pair for every incoming row. SysIdAndDateColumnFilter then picks the
 * stored rows whose dates differ or are missing; those sysIds become "existing", and the other
 * stored sysIds become "ignored". Without checkUpdates, the DAO alone supplies the existing sysIds
 * and nothing is ignored. RecordList performs the final partition using both sets.
 */
package com.lordeTia.service.mirror.db.records_splitter;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.lordeTia.dao.dto.SysIdAndDateColumn;
import com.lordeTia.dto.snc.ExistingAndNonExistingRecordLists;
import com.lordeTia.dto.snc.RecordList;
import com.lordeTia.dto.snc.RecordRow;
import com.lordeTia.mirrordb.dao.MirrorDao;
import com.lordeTia.mirrordb.dto.ColumnsFromDb;
import com.lordeTia.service.mirror.SysColumns;
import com.lordeTia.util.SncDateHelper;

import java.util.Collection;
import java.util.Date;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class NewAndExistingRecordsSplitter {

    private final SncDateHelper sncDateHelper;
    /**
     * Created here rather than injected; the splitter only calls its map-based overload.
     */
    private final SysIdAndDateColumnFilter sysIdAndDateColumnFilter = new SysIdAndDateColumnFilter();

    @Autowired
    public NewAndExistingRecordsSplitter(SncDateHelper sncDateHelper) {
        this.sncDateHelper = sncDateHelper;
    }

    /**
     * Splits provided records into those that have sysIds that do not exist in DB
     * and those that do exist in the DB.
     */
    public ExistingAndNonExistingRecordLists split(MirrorDao mirrorDao, String tableName, RecordList records, SysColumns sysColumns, boolean checkUpdates, Supplier<ColumnsFromDb> columnsFromDb) {
        final Set<String> ignoredSysIds;
        final Set<String> existingSysIds;
        if (checkUpdates) {
            // Only the sysIds of this batch are looked up, so the DAO result cannot contain rows
            // outside the batch.
            ImmutableList<String> sysIdsToFind = records.getValuesOfColumnsAsImmutableList(sysColumns.getSysIdColumnName());
            Collection<SysIdAndDateColumn> mirrored = mirrorDao.getSysIdAndDateColumnBySysId(tableName,
                    sysIdsToFind,
                    sysColumns.getSysIdColumnName(),
                    sysColumns.getReplicationDateColumns().getFirst(),
                    columnsFromDb);

            // Keyed by sysId; Guava's builder throws on build if two rows in the batch share a
            // sysId.
            ImmutableMap<String, SysIdAndDateColumn> toMirror = toSysIdAndDataColumns(records, sysColumns);
            ImmutableList<SysIdAndDateColumn> notUpToDateInDb = sysIdAndDateColumnFilter.findNotUpToDateMirrored(mirrored, toMirror);

            // Starts as every sysId found in the mirror; removing the out-of-date ones leaves only
            // rows whose stored date already matches. Example: batch A, B, C; mirror holds A with
            // the same date and B with an older date; ignored = {A}, existing = {B}, and C is in
            // neither set.
            ignoredSysIds = mirrored.stream()
                    .map(SysIdAndDateColumn::sysId)
                    .collect(Collectors.toSet());
            notUpToDateInDb.stream().map(SysIdAndDateColumn::sysId).forEach(ignoredSysIds::remove);
            existingSysIds = notUpToDateInDb.stream()
                    .map(SysIdAndDateColumn::sysId)
                    .collect(Collectors.toSet());
        } else {
            // With no date comparison, nothing can be known to be up to date, so no row is
            // skipped.
            ignoredSysIds = Set.of();
            existingSysIds = mirrorDao.getExistingSysIds(tableName, records, sysColumns);
        }

        return records.getSeparateExistingAndNonExisting(sysColumns.getSysIdColumnName(), existingSysIds, ignoredSysIds);
    }

    /**
     * Builds one sysId-to-date entry per incoming row, parsing the first replication date column
     * in UTC.
     */
    private ImmutableMap<String, SysIdAndDateColumn> toSysIdAndDataColumns(RecordList records, SysColumns sysColumns) {
        final ImmutableMap.Builder<String, SysIdAndDateColumn> mapBuilder = ImmutableMap.builderWithExpectedSize(records.size());
        for (RecordRow record : records) {
            final String sysId = record.getValueOfColumn(sysColumns.getSysIdColumnName());
            final Object replicationColumnValue = record.getValueOfColumnAsObject(sysColumns.getReplicationDateColumns().getFirst());
            Date date = null;
            // Null or empty dates stay null, and the filter then treats that row as out of date.
            if (replicationColumnValue != null && !"".equals(replicationColumnValue)) {
                date = sncDateHelper.parseObjectToDate(replicationColumnValue, "UTC");
            }
            mapBuilder.put(sysId, new SysIdAndDateColumn(sysId, date));
        }

        return mapBuilder.build();
    }
}
