/*
 * Reads mapping orders from ColumnMappings and, for names that have none, hands out consecutive
 * numbers from one counter seeded by the stored columns' nextOrder. Column and dv_ orders share
 * that counter, and display-value orders exist only for reference columns.
 */
package com.lordeTia.service.synchronization.settings.configurator.impl.tablecolumn;

import com.lordeTia.domain.snow.SnowColumnEntity;
import com.lordeTia.domain.snow.SnowColumnEntityListWrapper;
import com.lordeTia.service.mirror.dialect.dataType.ColumnMappings;

public class ColumnOrderForExistingSync implements ColumnOrder {

    /**
     * Shared by column and dv_ names; advanced once per assigned order.
     */
    private long nextOrder;
    private final ColumnMappings columnMappings;

    public ColumnOrderForExistingSync(SnowColumnEntityListWrapper columnsDB, ColumnMappings columnMappings) {
        this.nextOrder = columnsDB.nextOrder();
        this.columnMappings = columnMappings;
    }

    @Override
    public Long getOrder(SnowColumnEntity column) {
        return getCurrentOrder(column.getName());
    }

    @Override
    public Long getOrderOrAssignNew(SnowColumnEntity column) {
        return getOrderOrAssignNew(column.getName());
    }

    @Override
    public Long getDvOrder(SnowColumnEntity column) {
        // Only reference columns have a display-value order here. getDvOrderOrAssignNew makes the
        // same check.
        if (!column.isReferenceColumn()) {
            return null;
        }
        return getCurrentOrder("dv_" + column.getName());
    }

    @Override
    public Long getDvOrderOrAssignNew(SnowColumnEntity column) {
        if (!column.isReferenceColumn()) {
            return null;
        }
        return getOrderOrAssignNew("dv_" + column.getName());
    }

    private Long getCurrentOrder(String columnName) {
        return columnMappings.getOrder(columnName);
    }

    /**
     * An existing mapping order is returned unchanged; only a null order takes nextOrder and
     * advances it, so three such calls starting from 5 yield 5, 6 and 7.
     */
    private Long getOrderOrAssignNew(String columnName) {
        var order = getCurrentOrder(columnName);
        if (order == null) {
            order = nextOrder++;
        }
        return order;
    }
}
