/*
 * Gives a column's mapping order and its display-value order, either only reading them or also
 * assigning a new number when none exists.
 */
package com.lordeTia.service.synchronization.settings.configurator.impl.tablecolumn;

import com.lordeTia.domain.snow.SnowColumnEntity;

public interface ColumnOrder {
    Long getOrder(SnowColumnEntity column);
    Long getOrderOrAssignNew(SnowColumnEntity column);

    Long getDvOrder(SnowColumnEntity column);
    Long getDvOrderOrAssignNew(SnowColumnEntity column);
}
