/*
 * Looks up table definitions by name, singly or in batches, through a given TableAccess,
 * optionally shaped by a lookup config.
 */
package com.lordeTia.ws.impl.common;

import com.lordeTia.dto.snc.Table;
import com.lordeTia.dto.snc.TableList;
import com.lordeTia.ws.FindSncObjectConfig;

import java.util.List;

public interface SncTablesFinder {
    Table findTable(String tableName, TableAccess tableAccess);

    TableList findTables(List<String> tableNames, TableAccess tableAccess);

    TableList findTables(List<String> tableNames, FindSncObjectConfig config, TableAccess tableAccess);
}
