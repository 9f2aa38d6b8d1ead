package com.lordeTia.service.synchronization.task;

import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.dto.snc.Table;
import com.lordeTia.dto.snc.TableList;
import com.lordeTia.ws.FindSncObjectConfig;

import java.util.List;

import org.springframework.stereotype.Service;

/**
 * Class that provides support for tables. It can fetch existing tables. It is possible to check whether
 * a table with the given name exists in ServiceNow.
 *
 * @see Table
 * @see AbstractSncObjectService
 * @see SncService#findTable(String)
 * @see SncService#findTables(List, FindSncObjectConfig)
 */
@Service
public class SncTableService extends AbstractSncObjectService<Table> {

    @Override
    public Table getSncObject(String name) {
        return sncService.findTable(name);
    }

    @Override
    public TableList getSncObjects(List<String> names, FindSncObjectConfig findSncObjectConfig) {
        return sncService.findTables(names, findSncObjectConfig);
    }

    @Override
    public boolean supports(Object type) {
        // Tables, attachments, archives, archive attachments and every type in
        // BACKUP_AND_BACKUP_ATTACHMENT_SET are fetched live from ServiceNow. Views go to
        // SncViewService. The instanceof check makes null and non-enum inputs return false.
        return type instanceof SnowEntityDefinitionType
                && (
                    type == SnowEntityDefinitionType.TABLE
                    || type == SnowEntityDefinitionType.ATTACHMENT
                    || type == SnowEntityDefinitionType.ARCHIVE
                    || type == SnowEntityDefinitionType.ARCHIVE_ATTACHMENT
                    || SnowEntityDefinitionType.BACKUP_AND_BACKUP_ATTACHMENT_SET.contains(type)
                );

    }
}
