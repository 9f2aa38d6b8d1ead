/*
 * Derives the diff sync partition size under the performance API from a property that names either
 * a source batch size or a fixed number.
 */
package com.lordeTia.service.mirror.replication.impl.get_keys_get_records;

import com.lordeTia.service.mirror.replication.ReplicationContext;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class PerformanceApiDiffSyncPartitionSize implements DiffSyncPartitionSize {
    enum Type {
        DB_COMMIT_BATCH_SIZE, RECORDS_BATCH_SIZE, NUMBER
    }

    private Type type;
    private Integer diffSyncRecordBatchSize;

    /**
     * A type never set by the setter also ends up in the last branch, returning the job's commit
     * batch size.
     */
    @Override
    public int get(ReplicationContext ctx) {
        if (type == Type.RECORDS_BATCH_SIZE) {
            return ctx.getJobData().getPerformance().recordBatchSize();
        } else if (type == Type.NUMBER) {
            return diffSyncRecordBatchSize;
        } else {
            return ctx.getJobData().getPerformance().commitBatchSize();
        }
    }

    /**
     * Spring calls this with the property value, which defaults to DB_COMMIT_BATCH_SIZE; an empty
     * value also maps to it.
     */
    @Value("${lordeTia.replication.performanceApi.diffSyncRecordBatchSize:DB_COMMIT_BATCH_SIZE}")
    public void setDiffSyncRecordBatchSize(String value) {
        if (Type.DB_COMMIT_BATCH_SIZE.name().equals(value) || value == null || value.isEmpty()) {
            type = Type.DB_COMMIT_BATCH_SIZE;
            diffSyncRecordBatchSize = null;
        } else if (Type.RECORDS_BATCH_SIZE.name().equals(value)) {
            type = Type.RECORDS_BATCH_SIZE;
            diffSyncRecordBatchSize = null;
        } else {
            type = Type.NUMBER;
            // Any other text must be an integer, e.g. "500" gives a fixed size of 500; otherwise
            // parseInt throws NumberFormatException.
            diffSyncRecordBatchSize = Integer.parseInt(value);
        }
    }
}
