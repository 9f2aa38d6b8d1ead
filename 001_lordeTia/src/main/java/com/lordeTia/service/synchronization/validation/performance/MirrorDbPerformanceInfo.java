/*
 * Holds one set of mirror database performance settings, a write batch size, a read batch size and
 * a maximum connection pool size, used as list entries in PerformanceInfo.
 */
package com.lordeTia.service.synchronization.validation.performance;

public class MirrorDbPerformanceInfo {
    /**
     * All three fields are boxed and stay null until set.
     */
    private Integer dbBatchSize;
    private Integer dbReadBatchSize;
    private Integer dbConnectionMaxPoolSize;

    public Integer getDbBatchSize() {
        return dbBatchSize;
    }

    public void setDbBatchSize(Integer dbBatchSize) {
        this.dbBatchSize = dbBatchSize;
    }

    public Integer getDbReadBatchSize() {
        return dbReadBatchSize;
    }

    public void setDbReadBatchSize(Integer dbReadBatchSize) {
        this.dbReadBatchSize = dbReadBatchSize;
    }

    public Integer getDbConnectionMaxPoolSize() {
        return dbConnectionMaxPoolSize;
    }

    public void setDbConnectionMaxPoolSize(Integer dbConnectionMaxPoolSize) {
        this.dbConnectionMaxPoolSize = dbConnectionMaxPoolSize;
    }
}
