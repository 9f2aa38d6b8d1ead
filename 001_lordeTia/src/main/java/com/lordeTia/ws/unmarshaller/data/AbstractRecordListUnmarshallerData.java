/*
 * Holds the per-table settings that record-list unmarshallers read: table name, its mirror
 * columns, excluded columns, the two reference field modes, the system column list and the batch
 * size. Every field is final and set once in the full constructor, which replaces each null
 * optional argument with a default, so the getters never return null for those five values.
 * tableName and tableColumns are stored as given and may be null. The short constructor delegates
 * with the defaults spelled out and a null system column list.
 */
package com.lordeTia.ws.unmarshaller.data;

import com.google.common.collect.ImmutableList;
import com.lordeTia.dto.MirrorColumns;
import com.lordeTia.service.mirror.SysColumnsList;
import com.lordeTia.service.synchronization.task.ReferenceFieldType;
import com.lordeTia.ws.SncReferenceFieldType;

public class AbstractRecordListUnmarshallerData<T> implements UnmarshallerData {
    private final String tableName;
    private final MirrorColumns tableColumns;
    private final ImmutableList<String> specialExcludedColumns;
    private final ReferenceFieldType referenceFieldType;
    private final SncReferenceFieldType sncReferenceFieldType;
    private final int processBatchSize;

    private final SysColumnsList sysColumns;

    public AbstractRecordListUnmarshallerData(String tableName, MirrorColumns tableColumns) {
        // sysColumns is passed as null here so that the full constructor substitutes
        // SysColumnsList.getDefaultList().
        this(tableName, tableColumns, ReferenceFieldType.SYS_IDS, SncReferenceFieldType.SYS_IDS, ImmutableList.of(), null, 250);
    }

    public AbstractRecordListUnmarshallerData(String tableName, MirrorColumns tableColumns, ReferenceFieldType referenceFieldType, SncReferenceFieldType sncReferenceFieldType, ImmutableList<String> specialExcludedColumns, SysColumnsList sysColumns, Integer processBatchSize) {
        this.tableName = tableName;
        this.tableColumns = tableColumns;
        this.specialExcludedColumns = specialExcludedColumns != null ? specialExcludedColumns : ImmutableList.of();
        this.referenceFieldType = referenceFieldType != null ? referenceFieldType : ReferenceFieldType.SYS_IDS;
        this.sncReferenceFieldType = sncReferenceFieldType != null ? sncReferenceFieldType : SncReferenceFieldType.SYS_IDS;
        // processBatchSize is an Integer so callers can pass null; for example, null gives 250,
        // while 0 or a negative number is kept as given.
        this.processBatchSize = processBatchSize != null ? processBatchSize : 250;
        this.sysColumns = sysColumns != null ? sysColumns : SysColumnsList.getDefaultList();
    }

    public String getTableName() {
        return tableName;
    }

    public MirrorColumns getTableColumns() {
        return tableColumns;
    }

    public ImmutableList<String> getSpecialExcludedColumns() {
        return specialExcludedColumns;
    }

    public ReferenceFieldType getReferenceFieldType() {
        return referenceFieldType;
    }

    public SncReferenceFieldType getSncReferenceFieldType() {
        return sncReferenceFieldType;
    }

    @Override
    public SysColumnsList sysColumnsList() {
        return sysColumns;
    }

    @Override
    public int processBatchSize() {
        return processBatchSize;
    }
}
