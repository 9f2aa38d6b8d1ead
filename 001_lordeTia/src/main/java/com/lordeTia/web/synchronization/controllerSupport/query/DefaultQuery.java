/*
 * Holds two alternative default queries and picks the one that fits the table's timestamp column.
 */
package com.lordeTia.web.synchronization.controllerSupport.query;

import com.lordeTia.dto.snc.Table;

public record DefaultQuery(String queryWithSysUpdatedOn, String queryWithSysCreatedOn) {

    /**
     * sys_updated_on wins when both columns exist, and a table with neither gets an empty query.
     */
    public String get(Table table) {
        if (table.getAllColumns().containsColumn("sys_updated_on")) {
            return queryWithSysUpdatedOn;
        } else if (table.getAllColumns().containsColumn("sys_created_on")) {
            return queryWithSysCreatedOn;
        }

        return "";
    }

}
