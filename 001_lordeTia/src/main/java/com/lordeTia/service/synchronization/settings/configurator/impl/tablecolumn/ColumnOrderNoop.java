/*
 * Answers every order request with null, whatever the column; configure uses it for excluded
 * columns, which therefore get null orders in both their column and display-value mappings.
 */
package com.lordeTia.service.synchronization.settings.configurator.impl.tablecolumn;

import com.lordeTia.domain.snow.SnowColumnEntity;

public class ColumnOrderNoop implements ColumnOrder {

    @Override
    public Long getOrder(SnowColumnEntity column) {
        return null;
    }

    @Override
    public Long getOrderOrAssignNew(SnowColumnEntity column) {
        return null;
    }

    @Override
    public Long getDvOrder(SnowColumnEntity column) {
        return null;
    }

    @Override
    public Long getDvOrderOrAssignNew(SnowColumnEntity column) {
        return null;
    }
}
