/*
 * Supplies audit column names read from configuration, each with the configured prefix in front.
 * The prefix defaults to "mirror_" and each column name defaults to empty text, so an unset name
 * gives the prefix alone. A static test factory fills the same fields without Spring.
 */
package com.lordeTia.mirrordb_impl;

import com.lordeTia.mirrordb.config.AuditColumnsConfig;

import org.springframework.beans.factory.annotation.Value;

public class AuditColumnsImpl implements AuditColumnsConfig {
    
    public static final String CREATED_ON_COLUMN_NAME_KEY = "application.synchronizationDetail.mirrorCreatedOn";
    public static final String UPDATED_ON_COLUMN_NAME_KEY = "application.synchronizationDetail.mirrorUpdatedOn";

    /**
     * Spring fills this when it creates the bean; an instance made with new keeps it null until it
     * is set.
     */
    @Value("${lordeTia.auditColumnNamePrefix:mirror_}")
    private String auditColumnPrefix;

    @Value(value = "${lordeTia.auditColumn.createdOn:}")
    private String createdOnColumnName;

    @Value(value = "${lordeTia.auditColumn.updatedOn:}")
    private String updatedOnColumnName;

    @Value(value = "${lordeTia.auditColumn.deletedOn:}")
    private String deletedOnColumnName;

    @Value(value = "${lordeTia.auditColumn.deleted:}")
    private String deletedColumnName;

    @Value(value = "${lordeTia.auditColumn.shard:}")
    private String shardColumnName;

    @Override
    public String getCreatedOnColumnName() {
        return prependPrefix(createdOnColumnName);
    }

    @Override
    public String getUpdatedOnColumnName() {
        return prependPrefix(updatedOnColumnName);
    }

    @Override
    public String getDeletedOnColumnName() {
        return prependPrefix(deletedOnColumnName);
    }

    @Override
    public String getDeletedFlagColumnName() {
        return prependPrefix(deletedColumnName);
    }

    @Override
    public String getShardColumnName() {
        return prependPrefix(shardColumnName);
    }

    @Override
    public String getAuditColumnPrefix() {
        return auditColumnPrefix;
    }

    private String prependPrefix(String columnName) {
        // A null prefix, as on an instance Spring has not filled, leaves the name unchanged
        // instead of putting "null" in front of it.
        if (auditColumnPrefix == null) {
            return columnName;
        }
        // Example: prefix "mirror_" and name "created_on" give "mirror_created_on", and an empty
        // name gives just "mirror_".
        return auditColumnPrefix + columnName;
    }

    public static AuditColumnsConfig getAuditColumnsForTesting() {
        // Sets the private fields directly, with no property injection, so the getters return
        // fixed names such as "mirror_shard".
        final AuditColumnsImpl auditColumns = new AuditColumnsImpl();
        auditColumns.auditColumnPrefix = "mirror_";
        auditColumns.createdOnColumnName = "created_on";
        auditColumns.updatedOnColumnName = "updated_on";
        auditColumns.deletedOnColumnName = "deleted_on";
        auditColumns.deletedColumnName = "deleted";
        auditColumns.shardColumnName = "shard";
        return auditColumns;
    }
}
