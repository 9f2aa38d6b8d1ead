/*
 * Picks the counting algorithm by comparing two counts. The first is the number of attachments for
 * the table updated since the given date, with the query ignored. The second is the number of
 * records in the table that match the query. A zero in either count returns NONE. Otherwise the
 * table-first path is chosen when attachments are at least as many as matching records, unless the
 * job options force SYS_ATTACHMENTS_FIRST; in every other case attachments are counted first. The
 * options come from the current job in MirrorJobDataHolder and default to AUTO.
 */
package com.lordeTia.service.mirror.dataProvider.attachments;

import com.lordeTia.domain.synchronization.options.AttachmentsAlgorithm;
import com.lordeTia.service.logging.TaskLogger;
import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.MirrorJobDataHolder;
import com.lordeTia.service.mirror.SysColumns;
import com.lordeTia.service.mirror.dataProvider.KeyBasedDataProviderService;
import com.lordeTia.ws.TableInfo;
import com.lordeTia.ws.requests.SncEncodedQuery;
import com.lordeTia.ws.requests.SncTables;

import java.util.Date;
import java.util.Objects;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class NonEmptyQueryCountingAlgorithmSelector implements CountingAlgorithmSelector {

    private final TaskLogger taskLogger;
    private final EmptyQueryAttachmentsCounter emptyQueryAttachmentCounter;
    private final KeyBasedDataProviderService dataProviderForTables;
    private final MirrorJobDataHolder mirrorJobDataHolder;

    @Autowired
    public NonEmptyQueryCountingAlgorithmSelector(
            TaskLogger taskLogger,
            EmptyQueryAttachmentsCounter emptyQueryAttachmentCounter,
                                                            @Qualifier("keyBasedDataProviderServiceForTables") KeyBasedDataProviderService dataProviderForTables,
            MirrorJobDataHolder mirrorJobDataHolder) {
        this.taskLogger = taskLogger;
        this.emptyQueryAttachmentCounter = emptyQueryAttachmentCounter;
        this.dataProviderForTables = dataProviderForTables;
        this.mirrorJobDataHolder = mirrorJobDataHolder;
    }

    @Override
    public NonEmptyQueryCountingAlgorithm select(Long mirrorDbId, String tableName, SncEncodedQuery query, Date since, SysColumns sysColumns) {

        AttachmentsAlgorithm attachmentsAlgorithm = getAttachmentsAlgorithm();

        // The configured algorithm is lowercased for the log message only; the comparison below
        // uses the enum value.
        taskLogger.log("Counting records in %s and %s to figure out the best counting algorithm. Preconfigured algorithm: %s",
                SncTables.SYS_ATTACHMENT.getName(), tableName, attachmentsAlgorithm.getName().toLowerCase(), getClass());

        // Sys Attachment count (no query)
        taskLogger.log("Number of attachments in sys_attachment table - sending request (encoded query not applied).", getClass());
        // Reuses the empty-query counter without a max date, so this is one count request filtered
        // only by table name and since.
        Long sysAttachmentCountNoQuery = emptyQueryAttachmentCounter.count(mirrorDbId, tableName, since, false)
                .getCount();

        taskLogger.log("Number of attachments in sys_attachment table - received %,d.", sysAttachmentCountNoQuery, getClass());

        // With no attachments there is nothing to count, so the second request to the table is
        // skipped.
        if (Objects.equals(sysAttachmentCountNoQuery, Long.valueOf(0L))) {
            taskLogger.logDebug("No attachments found.", tableName, getClass());
            return NonEmptyQueryCountingAlgorithm.NONE;
        }

        // Download MIRROR_TABLE count with encoded query
        taskLogger.log("Number of records in ServiceNow table: sending request to '%s'.", tableName, getClass());
        // since is passed as null, so this counts every record that matches the query regardless
        // of update time, while the attachment count above does use since.
        Long tableToMirrorCountWithQuery = dataProviderForTables.getUpdatedCount(mirrorDbId, tableName, query, null, sysColumns, TableInfo.NO_SYS_SCOPE_COLUMN);
        taskLogger.log("Number of records in ServiceNow table: received '%,d'.", tableToMirrorCountWithQuery, getClass());

        // If no record matches the query, no attachment can belong to a matching record.
        if (Objects.equals(tableToMirrorCountWithQuery, Long.valueOf(0L))) {
            taskLogger.logDebug("No attachments found.", tableName, getClass());
            return NonEmptyQueryCountingAlgorithm.NONE;
        }

        // Example: with AUTO, 500 attachments and 200 matching records gives
        // TABLE_TO_MIRROR_FIRST, and equal counts give the same result. 100 attachments and 200
        // records gives SYS_ATTACHMENTS_FIRST. When SYS_ATTACHMENTS_FIRST is configured, any
        // nonzero counts give SYS_ATTACHMENTS_FIRST.
        if (sysAttachmentCountNoQuery >= tableToMirrorCountWithQuery && attachmentsAlgorithm != AttachmentsAlgorithm.SYS_ATTACHMENTS_FIRST) {
            taskLogger.logDebug("Will filter records in %s table and then count related attachments.", tableName, getClass());
            return NonEmptyQueryCountingAlgorithm.TABLE_TO_MIRROR_FIRST;
        }
        taskLogger.logDebug("Will count attachments and then filter them against %s table.", tableName, getClass());
        return NonEmptyQueryCountingAlgorithm.SYS_ATTACHMENTS_FIRST;
    }

    /**
     * Reads the algorithm configured for the current job when a job is present. A missing job and
     * an unset option both fall back to AUTO, so select never sees null.
     */
    private AttachmentsAlgorithm getAttachmentsAlgorithm() {
        Optional<MirrorJobData> optional = mirrorJobDataHolder.getOptional();
        AttachmentsAlgorithm attachmentsAlgorithm = null;
        if (optional.isPresent()) {
            attachmentsAlgorithm = optional.get().getOptions().getAttachmentsAlgorithm();
        }
        if (attachmentsAlgorithm == null) {
            attachmentsAlgorithm = AttachmentsAlgorithm.AUTO;
        }
        return attachmentsAlgorithm;
    }
}
