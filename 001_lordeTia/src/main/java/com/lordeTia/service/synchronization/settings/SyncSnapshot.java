/*
 * Captures a synchronization's settings once, in the constructor, so that later steps can read
 * them through getters. It keeps the raw encoded query, the reference field type, the master table
 * and synchronization type of a view, the backup format, a list of columns to sync for each table,
 * and a snapshot of the mirror tables. Values that apply only to views or only to backups are left
 * null for other kinds. Every field is final and there are no setters, so the held references stay
 * fixed after construction.
 */
package com.lordeTia.service.synchronization.settings;

import com.lordeTia.domain.snow.BackupFormat;
import com.lordeTia.domain.snow.SnowBackupEntity;
import com.lordeTia.domain.snow.SnowColumnEntity;
import com.lordeTia.domain.snow.SnowColumnEntityList;
import com.lordeTia.domain.snow.SnowColumnEntityListPerTable;
import com.lordeTia.domain.snow.SnowViewEntity;
import com.lordeTia.domain.snow.ViewSynchronizationType;
import com.lordeTia.domain.snow.tableMetaData.TableMetaData;
import com.lordeTia.domain.snow.tableMetaData.TableMetaDataList;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.service.synchronization.task.ReferenceFieldType;

public class SyncSnapshot {

    private final String encodedQuery;
    private final ReferenceFieldType referenceFieldType;
    private final String masterTable;
    private final ViewSynchronizationType viewType;
    private final BackupFormat backupFormat;

    private final SnowColumnEntityListPerTable columnsToSyncPerTable;
    private final MirrorTablesSnapshot mirrorTables;

    /**
     * The entity's snow object is read without a null check, so the caller must pass a
     * synchronization whose snow object is set.
     */
    public SyncSnapshot(SynchronizationEntity sync) {
        this.encodedQuery = sync.getSnowObject().getRawEncodedQuery();

        // The cast assumes that a synchronization reporting the view type holds a SnowViewEntity;
        // any other object throws ClassCastException.
        if (sync.isViewType()) {
            this.masterTable = ((SnowViewEntity) sync.getSnowObject()).getMasterTable();
            this.viewType = ((SnowViewEntity) sync.getSnowObject()).getSynchronizationType();
        } else {
            // Non-view synchronizations get null for both values, and their getters return null.
            this.masterTable = null;
            this.viewType = null;
        }

        // As with views, the cast relies on a backup-type synchronization holding a
        // SnowBackupEntity.
        if (sync.isBackupType()) {
            this.backupFormat = ((SnowBackupEntity) sync.getSnowObject()).getFormat();
        } else {
            this.backupFormat = null;
        }

        this.referenceFieldType = sync.getReferenceFieldType();

        TableMetaDataList tablesMetaData = sync.getSnowObject().getTablesMetaData();
        // Sized to the table count, with one key per table's prefixed name.
        this.columnsToSyncPerTable = new SnowColumnEntityListPerTable(tablesMetaData.size());
        for (TableMetaData tableMetaData : tablesMetaData) {
            // Each table gets its own list before its columns are added, so a table with no
            // columns to sync still has a key with an empty list. If two tables share a prefixed
            // name, the later put replaces the earlier list.
            columnsToSyncPerTable.put(tableMetaData.getPrefixedName(), new SnowColumnEntityList());
            for (SnowColumnEntity column : tableMetaData.getColumnsToSync()) {
                // The stored entries are the objects returned by newFromThisIndexesIgnoring(), not
                // the source columns themselves.
                columnsToSyncPerTable.get(tableMetaData.getPrefixedName()).add(column.newFromThisIndexesIgnoring());
            }
        }

        this.mirrorTables = new MirrorTablesSnapshot(sync.getMirrorTables());
    }

    public String getEncodedQuery() {
        return encodedQuery;
    }

    public ReferenceFieldType getReferenceFieldType() {
        return referenceFieldType;
    }

    public String getMasterTable() {
        return masterTable;
    }

    public ViewSynchronizationType getViewType() {
        return viewType;
    }

    public BackupFormat getBackupFormat() {
        return backupFormat;
    }

    public SnowColumnEntityListPerTable getColumnsToSyncPerTable() {
        return columnsToSyncPerTable;
    }

    public MirrorTablesSnapshot getMirrorTables() {
        return mirrorTables;
    }
}
