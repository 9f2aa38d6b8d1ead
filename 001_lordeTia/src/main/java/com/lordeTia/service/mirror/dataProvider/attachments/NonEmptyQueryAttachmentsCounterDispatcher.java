/*
 * Counts attachments for a non-empty query in two steps. It first asks CountingAlgorithmSelector
 * for an algorithm, then either returns zero or hands the call to the counter for that algorithm.
 * The arguments are checked first with Spring's Assert, which throws IllegalArgumentException on a
 * blank table name or on a null or empty query. Each branch logs its path through TaskLogger
 * before returning.
 */
package com.lordeTia.service.mirror.dataProvider.attachments;

import com.lordeTia.dto.snc.AggregateResponse;
import com.lordeTia.service.logging.TaskLogger;
import com.lordeTia.service.mirror.SysColumns;
import com.lordeTia.ws.requests.SncEncodedQuery;

import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

@Component
public class NonEmptyQueryAttachmentsCounterDispatcher implements NonEmptyQueryAttachmentsCounter {

    private final TaskLogger taskLogger;
    private final SysAttachmentsFirstCounter sysAttachmentsFirstCounter;
    private final TableToMirrorFirstCounter tableToMirrorFirstCounter;
    private final CountingAlgorithmSelector countingAlgorithmSelector;

    @Autowired
    public NonEmptyQueryAttachmentsCounterDispatcher(
            TaskLogger taskLogger,
            SysAttachmentsFirstCounter sysAttachmentsFirstCounter,
            TableToMirrorFirstCounter tableToMirrorFirstCounter,
            CountingAlgorithmSelector countingAlgorithmSelector) {
        this.taskLogger = taskLogger;
        this.sysAttachmentsFirstCounter = sysAttachmentsFirstCounter;
        this.tableToMirrorFirstCounter = tableToMirrorFirstCounter;
        this.countingAlgorithmSelector = countingAlgorithmSelector;
    }

    @Override
    public AggregateResponse count(Long mirrorDbId, String tableName, SncEncodedQuery query, Date since, SysColumns sysColumns, boolean requestMaxDate) {
        // These checks are needed because the selector runs a count on the table with the query,
        // which needs a real table and filter.
        Assert.hasText(tableName, "Table name must not be empty.");
        Assert.isTrue(query != null && !query.isEmpty(), "Encoded query must not be empty.");
        NonEmptyQueryCountingAlgorithm algorithm =
                countingAlgorithmSelector.select(mirrorDbId, tableName, query, since, sysColumns);

        // NONE returns a count of 0 with a null second field and makes no further requests.
        if (algorithm == NonEmptyQueryCountingAlgorithm.NONE) {
            taskLogger.log("No attachments found.", tableName, getClass());
            return new AggregateResponse(0L, null);
        }
        if (algorithm == NonEmptyQueryCountingAlgorithm.SYS_ATTACHMENTS_FIRST) {
            taskLogger.log("Will count attachments and then filter them against %s table.", tableName, getClass());
            return sysAttachmentsFirstCounter.count(mirrorDbId, tableName, query, since, sysColumns, requestMaxDate);
        }
        // Any value other than NONE and SYS_ATTACHMENTS_FIRST ends up here; with the current enum,
        // that is only TABLE_TO_MIRROR_FIRST.
        taskLogger.log("Will filter records in %s table and then count related attachments.", tableName, getClass());
        return tableToMirrorFirstCounter.count(mirrorDbId, tableName, query, since, sysColumns, requestMaxDate);
    }
}
