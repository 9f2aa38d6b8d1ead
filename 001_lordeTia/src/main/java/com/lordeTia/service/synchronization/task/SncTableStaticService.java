/*
 * Serves a single Table, handed to the constructor, in place of fetching tables from ServiceNow.
 * getSncObject and getSncObjects both read a map that holds only that table under its name, and
 * the match on name is exact and case-sensitive. supports picks this service for table, archive,
 * attachment, archive attachment and backup definition types.
 */
package com.lordeTia.service.synchronization.task;

import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.dto.snc.Table;
import com.lordeTia.dto.snc.TableList;
import com.lordeTia.ws.FindSncObjectConfig;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class that provides support for static tables backup/archive and attachment/archive attachment. It serves tables
 * that were passed to it instead of fetching them from ServiceNow.
 *
 * @see Table
 * @see AbstractSncObjectService
 */
public class SncTableStaticService extends AbstractSncObjectService<Table> {

    /**
     * Filled once in the constructor and only read afterwards, so it always holds exactly one
     * entry.
     */
    private final Map<String, Table> tables = new HashMap<>();

    public SncTableStaticService(Table table) {
        tables.put(table.getName(), table);
    }

    @Override
    public Table getSncObject(String name) {
        // Returns null instead of throwing when the name is not the stored table's name.
        return tables.get(name);
    }

    @Override
    public TableList getSncObjects(List<String> names, FindSncObjectConfig findSncObjectConfig) {
        TableList tablesFound = new TableList();
        // Names that are not in the map are skipped, so the result can be shorter than names. It
        // is empty when no name matches.
        for (String name : names) {
            if (tables.containsKey(name)) {
                tablesFound.add(tables.get(name));
            }
        }
        return tablesFound;
    }

    @Override
    public boolean supports(Object type) {
        return type instanceof SnowEntityDefinitionType && (
                SnowEntityDefinitionType.TABLE_AND_ARCHIVE_SET.contains(type)
                        ||
                SnowEntityDefinitionType.ATTACHMENT_AND_ARCHIVE_ATTACHMENT_SET.contains(type)
                        ||
                type == SnowEntityDefinitionType.BACKUP);
    }
}
