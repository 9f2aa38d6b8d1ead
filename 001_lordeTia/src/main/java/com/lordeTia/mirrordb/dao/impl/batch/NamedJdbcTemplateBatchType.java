/*
 * Describes each kind of batch as a set of TaskLogger message patterns plus an Operation.
 * NamedJdbcTemplateBatch uses the four constants, choosing its query path and after-batch count
 * rule from the operation and building its log lines from the patterns.
 */
package com.lordeTia.mirrordb.dao.impl.batch;

public class NamedJdbcTemplateBatchType {

    public static final NamedJdbcTemplateBatchType INSERT = new NamedJdbcTemplateBatchType(
            "Inserting records into mirror database. Records in the batch: %,d",
            "Records inserted: %,d",
            ". Batch number: %,d/%,d",
            "Records inserted.",
            Operation.INSERT
    );

    public static final NamedJdbcTemplateBatchType UPDATE = new NamedJdbcTemplateBatchType(
            "Updating records in mirror database. Records in the batch: %,d",
            "Records updated: %,d",
            ". Batch number: %,d/%,d",
            "Records updated.",
            Operation.UPDATE
    );

    public static final NamedJdbcTemplateBatchType DELETE = new NamedJdbcTemplateBatchType(
            "Deleting records from mirror database. Records in the batch: %d",
            "Records deleted: %,d",
            ". Batch number: %,d/%,d",
            "Records deleted.",
            Operation.DELETE
    );

    public static final NamedJdbcTemplateBatchType SELECT_COUNT =new NamedJdbcTemplateBatchType(
            "Counting records in mirror database.",
            "Records count: %,d",
            ". Batch number: %,d/%,d",
            "Records counted.",
            Operation.SELECT_COUNT
    );

    /**
     * Pattern logged before a batch runs, filled with the number of records in that batch.
     */
    private final String beforeLog;
    /**
     * Suffix appended to beforeLog when there is more than one batch; its two slots take the batch
     * number and the total batch count.
     */
    private final String batchNumber;
    private final String afterLog;
    /**
     * Logged when the driver reports a negative count, so there is no number to print.
     */
    private final String afterLogUnknownCount;

    private final Operation operation;

    /**
     * Parameter order differs from field order: the after-batch pattern comes second and the
     * batch-number suffix third, and the constants follow that order.
     */
    public NamedJdbcTemplateBatchType(String beforeLog, String afterLog, String batchNumber, String afterLogUnknownCount,
                                      Operation operation) {
        this.beforeLog = beforeLog;
        this.afterLog = afterLog;
        this.batchNumber = batchNumber;
        this.afterLogUnknownCount = afterLogUnknownCount;
        this.operation = operation;
    }

    public String getBeforeLog() {
        return beforeLog;
    }

    public String getBatchNumber() {
        return batchNumber;
    }

    public String getAfterLog() {
        return afterLog;
    }

    public String getAfterLogUnknownCount() {
        return afterLogUnknownCount;
    }

    public Operation getOperation() {
        return operation;
    }

    /**
     * INSERT makes the after-log count the number of entries rather than their sum, and
     * SELECT_COUNT switches to a read-only single-value query.
     */
    public enum Operation {
        INSERT, UPDATE, DELETE, SELECT_COUNT
    }

}
