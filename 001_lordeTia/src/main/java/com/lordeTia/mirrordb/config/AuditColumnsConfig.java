/*
 * Getters for configurable column names: created, updated and deleted timestamps, deleted flag,
 * shard column, and an audit-column prefix.
 */
package com.lordeTia.mirrordb.config;

public interface AuditColumnsConfig {
    String getCreatedOnColumnName();
    String getUpdatedOnColumnName();
    String getDeletedOnColumnName();
    String getDeletedFlagColumnName();
    String getShardColumnName();
    String getAuditColumnPrefix();
}
