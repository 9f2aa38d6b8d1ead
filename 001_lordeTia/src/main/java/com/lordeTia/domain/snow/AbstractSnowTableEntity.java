/*
 * Shared base for table-backed object entities, which take name, sysId and data format at
 * construction. It derives columns from the parent's stored columns, reports one metadata entry
 * built from itself, and allows index replication.
 */
package com.lordeTia.domain.snow;

import com.lordeTia.domain.snow.tableMetaData.TableMetaDataForSnowTableEntity;
import com.lordeTia.domain.snow.tableMetaData.TableMetaDataList;

import jakarta.persistence.Transient;

public abstract class AbstractSnowTableEntity extends SnowObjectEntity {
    protected AbstractSnowTableEntity() {
    }

    protected AbstractSnowTableEntity(final String name, final String sysId, final DataFormat dataFormat) {
        super.setName(name);
        super.setSysId(sysId);
        super.setDataFormat(dataFormat);
    }

    @Transient
    @Override
    public SnowColumnEntityList getAllColumns() {
        return new SnowColumnEntityList(getColumns());
    }

    @Override
    public TableMetaDataList getTablesMetaData() {
        final TableMetaDataList tablesMetaData = TableMetaDataList.createSingleItemList();
        tablesMetaData.add(new TableMetaDataForSnowTableEntity(this));
        return tablesMetaData;
    }

    @Transient
    @Override
    public boolean isSupportsIndexReplication() {
        return true;
    }

    @Override
    public String getLatestColumnsToString() {
        // latestColumns is inherited; when it is null, the parent's text is used instead.
        if (latestColumns == null) {
            return super.getLatestColumnsToString();
        } else {
            // Each column's toString goes on its own line, so the result ends with a newline; an
            // empty list yields "".
            StringBuilder stringBuilder = new StringBuilder();
            for (SnowColumnEntity snowColumn : latestColumns) {
                stringBuilder.append(snowColumn).append("\n");
            }
            return stringBuilder.toString();
        }
    }
}
