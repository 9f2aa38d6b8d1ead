/*
 * Builds the four audit column definitions from the injected AuditColumnsConfig and serves them
 * from fields. The getters return null until init has run, which Spring does after injecting the
 * config.
 */
package com.lordeTia.mirrordb.impl;

import com.lordeTia.dto.MirrorColumn;
import com.lordeTia.mirrordb.config.AuditColumnsConfig;

import jakarta.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;

public class MirrorAuditColumnsImpl implements MirrorAuditColumns {
    @Autowired
    private AuditColumnsConfig auditColumnsConfig;

    private MirrorColumn createdOnAuditColumn;
    private MirrorColumn updatedOnAuditColumn;
    private MirrorColumn deletedOnAuditColumn;
    private MirrorColumn shardNameAuditColumn;

    /**
     * Must run after injection because every column needs auditColumnsConfig. Afterwards each
     * getter returns the same instance on every call.
     */
    @PostConstruct
    public void init() {
        createdOnAuditColumn = MirrorColumn.getCreatedOnAuditColumn(auditColumnsConfig);
        updatedOnAuditColumn = MirrorColumn.getUpdatedOnAuditColumn(auditColumnsConfig);
        deletedOnAuditColumn = MirrorColumn.getDeletedOnAuditColumn(auditColumnsConfig);
        shardNameAuditColumn = MirrorColumn.getShardNameAuditColumn(auditColumnsConfig);
    }

    @Override
    public MirrorColumn getCreatedOnAuditColumn() {
        return createdOnAuditColumn;
    }

    @Override
    public MirrorColumn getUpdatedOnAuditColumn() {
        return updatedOnAuditColumn;
    }

    @Override
    public MirrorColumn getDeletedOnAuditColumn() {
        return deletedOnAuditColumn;
    }

    @Override
    public MirrorColumn getShardNameAuditColumn() {
        return shardNameAuditColumn;
    }
}
