/*
 * Handles a failed batch upsert. It can first log string column sizes, then, when the
 * failing-record logging or skipping settings allow, retries the batch row by row through a
 * caller-supplied callback. Each failing row may be logged and checked for embedded 0x00
 * characters. It is then either skipped, with its sys_id recorded in the UpsertContext, or
 * reported to the context as the failure. With none of those settings on, every sys_id in the
 * batch is marked failed without a retry. The UpsertContext carries failure state between this
 * class and its callers.
 */
package com.lordeTia.mirrordb.impl;

import com.lordeTia.database.exception.PostgresDoesNotSupportNullCharacter;
import com.lordeTia.dto.snc.RecordList;
import com.lordeTia.dto.snc.RecordRow;
import com.lordeTia.dto.snc.RecordSizes;
import com.lordeTia.dto.snc.RecordSizesList;
import com.lordeTia.mirrordb.MirrorDatabaseException;
import com.lordeTia.mirrordb.UpsertContext;
import com.lordeTia.mirrordb.dto.ColumnFromDb;
import com.lordeTia.mirrordb.dto.ColumnsFromDb;
import com.lordeTia.service.OneByOneUpsertLordeTiaException;
import com.lordeTia.service.logging.TaskLogger;
import com.lordeTia.service.mirror.Counts;
import com.lordeTia.service.mirror.SysColumns;
import com.lordeTia.util.lang.ExceptionUtils;

import java.util.ArrayList;
import java.util.Map;
import java.util.function.Function;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

public class FailingRecordLogger {

    @Autowired
    private TaskLogger taskLogger;

    @Value("${lordeTia.mirrorTable.logFailingRecord:false}")
    private boolean logFailingRecord;

    @Value("${lordeTia.mirrorTable.logAllRecordsIfOneByOneSucceeds:false}")
    private boolean logAllRecordsIfOneByOneSucceeds;

    @Value("${lordeTia.mirrorTable.logFailingRecordSysId:true}")
    private boolean logFailingRecordSysId;

    /**
     * Has no default, so the property must be defined for this bean to be created.
     */
    @Value("${lordeTia.mirrorTable.skipFailingRecords}")
    private boolean skipFailingRecords;

    /**
     * Zero means no limit on how many failing rows may be skipped.
     */
    @Value("${lordeTia.mirrorTable.skipFailingRecordsLimit:0}")
    private Integer skipFailingRecordsLimit;

    /**
     * Also has no default value.
     */
    @Value("${lordeTia.mirrorTable.skipFailingRecords.logAllExceptions}")
    private boolean skipFailingRecordsLogAllExceptions;

    @Value("${lordeTia.mirrorTable.logFailingRecordColumnLengths:true}")
    private boolean logFailingRecordColumnLengths;

    /**
     * Returns the summed counts of rows that succeeded one by one, together with the batch
     * exception. That exception is wrapped as PostgresDoesNotSupportNullCharacter when a failing
     * row had a 0x00 character in some value. Exceptions thrown by the callback are caught per row
     * and passed to upsertContext.
     */
    public Result logFailingRecord(RecordList records, UpsertContext upsertContext, SysColumns sysColumns, Function<RecordRow, Counts> callback, Throwable batchException) {
        if (logFailingRecordColumnLengths) {
            taskLogger.log("String columns (Largest data length, ServiceNow max. column length): " + records.getMaxDataSizesOfStringColumns().listColumnsAndSizes(), getClass());
            if (records.getMaxDataSizesOfStringColumns().getColumnsWithDataTooLarge().isEmpty()) {
                taskLogger.log("No String column with data exceeding max. length of that column has been found.", getClass());
            } else {
                taskLogger.log("String columns with data exceeding max. length of the column: %s", records.getMaxDataSizesOfStringColumns().getListOfColumnsWithDataTooLarge(), getClass());
            }
        }

        // Replaced only on the 0x00 path, so the last such failing row decides the columns named
        // in the result.
        var wrappedBatchException = batchException;
        var counts = Counts.newWithZeros();
        var skipped = 0;
        // The row-by-row retry runs when any of these three settings is on. Skipping alone still
        // retries, so good rows still reach the callback.
        if (logFailingRecord || logFailingRecordSysId || skipFailingRecords) {
            if (!skipFailingRecords) {
                taskLogger.log("Upserting one-by-one to find problematic records.", getClass());
            } else {
                if (!logFailingRecord && !logFailingRecordSysId) {
                    taskLogger.log("Upserting one-by-one to skip problematic records.", getClass());
                } else {
                    taskLogger.log("Upserting one-by-one to find and skip problematic records.", getClass());
                }
            }
            for (RecordRow record : records) {
                try {
                    // The result of add is reassigned so the sum accumulates. A row whose callback
                    // throws contributes nothing.
                    counts = counts.add(callback.apply(record));
                } catch (Exception e) {
                    var wrappedException = e;
                    // Logged here only when not skipping, because the skip path records the sys_id
                    // in the context instead.
                    if (!skipFailingRecords && logFailingRecordSysId) {
                        taskLogger.logError("Failing record sys_id: " + record.getValueOfColumn(sysColumns.getSysIdColumnName()), getClass());
                    }
                    if (logFailingRecord) {
                        taskLogger.logError("Failing record: %s", record.getValues(), getClass());
                    }

                    // Matches PostgreSQL's error text for a NUL byte, then scans the row for
                    // values containing \0. Each such column is named by its original name when
                    // the record list knows it, else by its row name.
                    if (wrappedException.getMessage() != null && wrappedException.getMessage().contains("ERROR: invalid byte sequence for encoding \"UTF8\": 0x00")) {
                        var affectedColumns = new ArrayList<String>(0);
                        record.withEachColumn((name, value) -> {
                            if (value != null && value.toString().contains("\0")) {
                                var column = records.getColumns().getColumn(name);
                                affectedColumns.add(column != null ? column.getOriginalName() : name);
                                taskLogger.logWarning("A column contains 0x00 character: %s", name, getClass());
                            }
                        });
                        // Both exceptions are wrapped only when a column was found; a message
                        // match alone changes nothing.
                        if (!affectedColumns.isEmpty()) {
                            wrappedBatchException = new PostgresDoesNotSupportNullCharacter(affectedColumns, batchException);
                            wrappedException = new PostgresDoesNotSupportNullCharacter(affectedColumns, wrappedException);
                        }
                    }

                    if (skipFailingRecords) {
                        if (skipFailingRecordsLogAllExceptions) {
                            taskLogger.logWarning("Skipping an exception: %s",
                                    ExceptionUtils.getStackTrace(wrappedException), getClass());
                        }

                        upsertContext.rememberFirstException(wrappedException);
                        // The count is read before this row's sys_id is added. If it is already 3
                        // and the limit is 3, this row fails the upsert instead of being skipped.
                        if (skipFailingRecordsLimit != 0 && upsertContext.getTotalFailedRecordsCount() >= skipFailingRecordsLimit) {
                            upsertContext.failWithFirstException(
                                    new OneByOneUpsertLordeTiaException(
                                            "Failed to upsert records. " +
                                            "LordeTia was trying to skip failed records but it has reached the limit of how many records it can skip. " +
                                            "Already skipped=" + upsertContext.getFailedSysIds().size(),
                                            wrappedException,
                                            batchException,
                                            records.getMaxDataSizesOfStringColumns()
                                    )
                            );
                        } else {
                            upsertContext.addFailedSysId(record.getValueOfColumn(sysColumns.getSysIdColumnName()));
                            skipped++;
                        }
                    } else {
                        // Without skipping, the first failing row is reported as the failure. The
                        // loop then stops once the context reports the batch as failed.
                        upsertContext.failWithFirstException(
                                new OneByOneUpsertLordeTiaException(
                                "Failed to upsert record.", wrappedException, batchException, records.getMaxDataSizesOfStringColumns()));
                    }
                }

                // Checked after every row, including successful ones, so no further rows are tried
                // once the context reports failure.
                if (upsertContext.lastBatchFailed()) {
                    break;
                }
            }
            if (skipped > 0) {
                taskLogger.logWarning("Failed to upsert some of the records. Skipped: %s", skipped, getClass());
            }
        } else {
            // No retry: every sys_id in the batch is recorded as failed, and counts stay at zero.
            upsertContext.addFailedSysIds(records.getValuesOfColumnsAsList(sysColumns.getSysIdColumnName()));
        }
        return new Result(counts, wrappedBatchException);
    }

    /**
     * Counts from rows that succeeded one by one, plus the batch exception, possibly wrapped.
     */
    public record Result(Counts counts, Throwable wrappedBatchException) {
    }

    /**
     * Logs every record at error level only when the setting is on and the list is non-null.
     */
    public void logAllRecordsIfOneByOneSucceeds(RecordList records) {
        if (records == null || !logAllRecordsIfOneByOneSucceeds) {
            return;
        }

        records.forEach(record ->
                taskLogger.logError("A record: %s", record.getValues(), getClass())
        );
    }

    public boolean isSkipFailingRecords() {
        return skipFailingRecords;
    }

    /**
     * Logs the name, longest data length and target size for each target column, using "-" for an
     * unknown value. Sizes are collected only where both lengths are known. A column is
     * problematic when its data is longer than its target, for example 300 into 255. The resulting
     * exception keeps the original message and cause and adds the collected sizes; it is returned,
     * not thrown.
     */
    public MirrorDatabaseException logColumnAndDataSizeInCaseOfFailure(Exception e, ColumnsFromDb targetColumnsFromDb, Map<String, Integer> maxColumnLengths) {
        taskLogger.log("(tableName, max. length in source, target size)", getClass());
        var problematicColumns = new ArrayList<String>();
        var recordSizes = new RecordSizesList(0);
        for (ColumnFromDb columnFromDb : targetColumnsFromDb) {
            var dbMaxLength = columnFromDb.getMaxLength();
            var dataMaxLength = maxColumnLengths.get(columnFromDb.getName());
            taskLogger.log("%s, %s, %s", columnFromDb.getName(),
                    dataMaxLength != null ? dataMaxLength : "-",
                    dbMaxLength != null ? dbMaxLength : "-", getClass());
            if (dbMaxLength != null && dataMaxLength != null) {
                recordSizes.add(new RecordSizes(columnFromDb.getName(), dbMaxLength, dataMaxLength));
                if (dbMaxLength < dataMaxLength) {
                    problematicColumns.add(columnFromDb.getName());
                }
            }
        }
        if (problematicColumns.isEmpty()) {
            taskLogger.log("No String column with data exceeding max. length of that column has been found.", getClass());
        } else {
            taskLogger.log("String columns with data exceeding max. length of the column: %s", problematicColumns, getClass());
        }
        return new MirrorDatabaseException(e.getMessage(), e, recordSizes);
    }
}
