/*
 * Writes the audit-delete setup to the task log when the strategy starts: the delete type, the
 * incremental columns of sys_audit_delete, and both batch sizes from AuditDeleteBatchSize.
 */
package com.lordeTia.service.mirror.tasks.deletingStrategies;

import com.lordeTia.service.SysAuditDelete;
import com.lordeTia.service.logging.TaskLogger;
import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.util.lang.ExceptionUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class AuditDeleteStrategyLogger {

    private final Logger logger = LoggerFactory.getLogger(getClass());
    private final TaskLogger taskLogger;
    private final SysAuditDelete sysAuditDelete;
    private final AuditDeleteBatchSize auditDeleteBatchSize;

    public AuditDeleteStrategyLogger(final AuditDeleteBatchSize auditDeleteBatchSize, final TaskLogger taskLogger, final SysAuditDelete sysAuditDelete) {
        this.auditDeleteBatchSize = auditDeleteBatchSize;
        this.taskLogger = taskLogger;
        this.sysAuditDelete = sysAuditDelete;
    }

    /**
     * Logs details about Audit Delete Strategy
     */
    public void auditDeleteStarted(final MirrorJobData jobData) {

        // All four log calls share one try block. A failure while reading columns or sizes stops
        // the remaining lines, but it is reported and swallowed rather than aborting the delete.
        try {
            taskLogger.logDeletingType(jobData.getMirrorJobSync().getDeleteType(), getClass());
            taskLogger.log("Incremental column for sys_audit_delete: %s", String.join(", ", sysAuditDelete.getAuditDeleteSysColumns().getReplicationDateColumns()), getClass());
            taskLogger.log("Keys batch size: %,d", auditDeleteBatchSize.getKeyBatchSize(), getClass());
            taskLogger.log("Records batch size: %,d", auditDeleteBatchSize.getRecordBatchSize(), getClass());
        } catch (Exception e) {
            // The failure is written twice: the concatenated messages go to the task log, and the
            // full stack trace goes to the application log at info level.
            taskLogger.log("Failed to log details about Audit Delete Strategy: %s", ExceptionUtils.getConcatenatedMessages(e), getClass());
            logger.info("Failed to log details about Audit Delete Strategy.", e);
        }
    }

}
