/*
 * Writes deletions of mirrored records into the target through Migration. In a migration that uses
 * intermediary files, the deletions are inserted as rows into the upsert target; otherwise they
 * are deleted directly. Both public methods turn their input into delete rows that carry the id
 * column and, in intermediary-file mode, the DELETED audit column set to one shared timestamp. The
 * private method sends those rows and adds the resulting count both to the job-wide
 * MirrorJobCounts and to the Counts it returns.
 */
package com.lordeTia.service.mirror.replication.impl.callbacks;

import com.google.common.collect.ImmutableList;
import com.lordeTia.dto.MirrorColumn;
import com.lordeTia.dto.MirrorColumns;
import com.lordeTia.dto.snc.RecordList;
import com.lordeTia.dto.snc.RecordRow;
import com.lordeTia.mirrordb.CurrentDateProvider;
import com.lordeTia.mirrordb.UpsertConfig;
import com.lordeTia.mirrordb.UpsertContext;
import com.lordeTia.mirrordb.dao.impl.batch.BatchSizes;
import com.lordeTia.mirrordb.impl.StringFieldsTruncationInitializer;
import com.lordeTia.service.mirror.Counts;
import com.lordeTia.service.mirror.MirrorJobCounts;
import com.lordeTia.service.mirror.SysColumns;
import com.lordeTia.service.mirror.job.SynchronizationTable;
import com.lordeTia.service.mirror.migration.Migration;
import com.lordeTia.service.mirror.replication.impl.callbacks.sys_id.SysId128;

import java.util.Collection;
import java.util.Iterator;
import java.util.function.Supplier;

public class PersistDeletedDataSupport {

    /**
     * Name of the column in incoming records that holds the deleted record's id; its raw value is
     * copied into the mirror's id column.
     */
    private final String deletedIdColumnName;

    public PersistDeletedDataSupport(final String deletedIdColumnName) {
        this.deletedIdColumnName = deletedIdColumnName;
    }

    public Counts deleteRecords(final RecordList records, final Migration migration,
                                final SynchronizationTable syncTable,
                                final MirrorColumns columnsToPersist, final MirrorJobCounts counts,
                                final CurrentDateProvider currentDateProvider,
                                final boolean usesDeleteViaIntermediaryFiles) {
        // The rows are built inside the supplier, so nothing is built until the private method
        // asks, and the whole record list is sent in one call regardless of its size.
        return deleteRecords(migration, syncTable, counts,
                usesDeleteViaIntermediaryFiles, () -> {
                    // Without intermediary files, or without a DELETED audit column, no deletion
                    // timestamp is written.
                    final MirrorColumn deletedOnColumn = usesDeleteViaIntermediaryFiles ? columnsToPersist
                            .findAuditColumn(MirrorColumn.AuditColumn.DELETED)
                            : null;
                    // Taken once per call, so every row of this call carries the same deleted-on
                    // value.
                    final Object now = deletedOnColumn != null ? currentDateProvider
                            .getCurrentDateForIntermediaryFile()
                            : null;

                    final RecordList dataToDelete = new RecordList(columnsToPersist, records.size());
                    final String sysIdColumnName = MirrorColumn.getIdColumnDefinition().getName();
                    records.forEach(row -> {
                        final RecordRow record = new RecordRow(records.getColumns().size());
                        record.setValue(sysIdColumnName, row.getRawValue(deletedIdColumnName));
                        if (usesDeleteViaIntermediaryFiles && (deletedOnColumn != null)) {
                            record.setValue(deletedOnColumn.getName(), now);
                        }
                        dataToDelete.add(record);
                    });

                    return dataToDelete;
                });
    }

    public Counts deleteRecords(final Collection<SysId128> idsToDelete, final Migration migration,
                                final SynchronizationTable syncTable,
                                final MirrorColumns columnsToPersist, final MirrorJobCounts counts,
                                final CurrentDateProvider currentDateProvider,
                                final boolean usesDeleteViaIntermediaryFiles,
                                final BatchSizes batchSizes) {
        // Same timestamp rule as the record-list variant: taken once, and only for intermediary
        // files with a DELETED audit column.
        final MirrorColumn deletedOnColumn = usesDeleteViaIntermediaryFiles ? columnsToPersist.findAuditColumn(MirrorColumn.AuditColumn.DELETED) : null;
        final Object now = deletedOnColumn != null ? currentDateProvider.getCurrentDateForIntermediaryFile() : null;
        final String sysIdColumnName = MirrorColumn.getIdColumnDefinition().getName();

        final int batchSize = batchSizes.getBatchSize();
        final Iterator<SysId128> iterator = idsToDelete.iterator();
        Counts result = Counts.ZERO;
        // Splits the ids into lists of at most batchSize, e.g. 2500 ids with batch size 1000 give
        // calls of 1000, 1000 and 500, and the result sums the three counts; with no ids there is
        // no call and the result is Counts.ZERO.
        while (iterator.hasNext()) {
            final RecordList dataToDelete = new RecordList(columnsToPersist, batchSize);
            while (iterator.hasNext() && dataToDelete.size() < batchSize) {
                final RecordRow record = new RecordRow(columnsToPersist.size());
                // SysId128.format converts each id to the value stored in the mirror's id column.
                record.setValue(sysIdColumnName, SysId128.format(iterator.next()));
                if (usesDeleteViaIntermediaryFiles && deletedOnColumn != null) {
                    record.setValue(deletedOnColumn.getName(), now);
                }
                dataToDelete.add(record);
            }

            // dataToDelete is a new list for each outer pass, so each supplier hands over exactly
            // its own batch.
            result = result.add(
                    deleteRecords(migration, syncTable, counts, usesDeleteViaIntermediaryFiles, () -> dataToDelete)
            );
        }

        return result;
    }

    private Counts deleteRecords(final Migration migration,
                                 final SynchronizationTable syncTable,
                                 final MirrorJobCounts counts,
                                 final boolean usesDeleteViaIntermediaryFiles,
                                 final Supplier<RecordList> getRecordsToDelete) {
        final long resultCount;
        // In intermediary-file mode the inserted count stands in for the deleted count; otherwise
        // the delete result's deleted count is used.
        if (usesDeleteViaIntermediaryFiles) {
            resultCount = migration.insertRecords(
                            migration.getTargetNameForUpsertDuringMigration(),
                            getRecordsToDelete.get(),
                            SysColumns.getDefault(),
                            new UpsertContext(true),
                            new UpsertConfig(
                                    StringFieldsTruncationInitializer.DISABLED,
                                    false,
                                    true,
                                    true,
                                    ImmutableList.of()
                            )
                    )
                    .getInsertedCount();
        } else {
            resultCount = migration.deleteRecords(
                            migration.getTargetName(),
                            migration.getTargetNameForUpsertDuringMigration(),
                            getRecordsToDelete.get(),
                            syncTable.getSysColumns()
                    )
                    .getDeletedCount();
        }

        // add to total counts
        counts.addDeletedCount(resultCount);
        // Returns only this call's count, while counts keeps the running total for the job.
        return Counts.newWithDeletedCount(resultCount);
    }
}
