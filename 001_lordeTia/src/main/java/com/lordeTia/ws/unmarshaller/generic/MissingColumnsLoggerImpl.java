/*
 * Tracks records that lack expected columns during unmarshalling. log runs once per record: it
 * marks whether the record is complete and adds any missing names and an affected-record count to
 * the shared UnmarshallerContext. logSummary is meant to run after all records. It turns what the
 * context gathered into one warning and copies the names onto the record list. Example: record A
 * lacks state, and record B lacks state and priority. The count becomes 2 and the names become
 * "state, priority".
 */
package com.lordeTia.ws.unmarshaller.generic;

import com.google.common.collect.ImmutableList;
import com.lordeTia.dto.MirrorColumns;
import com.lordeTia.dto.snc.RecordList;
import com.lordeTia.dto.snc.RecordRow;
import com.lordeTia.service.logging.TaskLogger;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * Missing columns logger implementation
 */
@Component
public class MissingColumnsLoggerImpl implements MissingColumnsLogger {
    private final TaskLogger taskLogger;

    public MissingColumnsLoggerImpl(TaskLogger taskLogger) {
        this.taskLogger = taskLogger;
    }

    @Override
    public void log(RecordRow record, MirrorColumns mirrorColumns, List<String> mirrorColumnsOriginalNames, UnmarshallerContext ctx) {
        // With no mirror columns the record is not checked, and its all-columns flag is left as it
        // was.
        if (mirrorColumns != null) {
            final ImmutableList<String> missingColumns = record.getMissingColumns(mirrorColumnsOriginalNames);
            record.setContainsAllColumns(missingColumns.isEmpty());

            if (!record.getContainsAllColumns()) {
                // Names are merged into an insertion-ordered set, so a column missing from many
                // records is reported once, while the count rises once per incomplete record.
                ctx.addMissingColumnNames(missingColumns);
                ctx.incrementMissingColumnsAffectedRecordsCount();
                // The warning for each record appears only at debug level; the summary warning is
                // always logged. The sys_id is included only when the table defines that column.
                if (taskLogger.isDebugEnabled()) {
                    if (mirrorColumns.containsByOriginalName("sys_id")) {
                        taskLogger.logWarning("The count of received columns in a single record in SOAP message is not correct. Missing columns of a record with sys_id=%s: %s", record.getValueOfColumn("sys_id"), StringUtils.join(missingColumns, ", "), getClass());
                    } else {
                        taskLogger.logWarning("The count of received columns in a single record in SOAP message is not correct. Missing columns: %s", StringUtils.join(missingColumns, ", "), getClass());
                    }
                }
            }
        }
    }

    @Override
    public void logSummary(RecordList records, UnmarshallerContext ctx) {
        if (records.getColumns() != null) {
            // An empty set means no record reported gaps, so nothing is logged and the list is not
            // changed.
            if (!ctx.getMissingColumnNames().isEmpty()) {
                taskLogger.logWarning("The count of values in ServiceNow response is not correct. Number of affected records: %,d. Missing columns: %s", ctx.missingColumnsAffectedRecordsCount(), StringUtils.join(ctx.getMissingColumnNames(), ", "), getClass());
                records.addMissingColumns(ctx.getMissingColumnNames());
            }
        }
    }

}
