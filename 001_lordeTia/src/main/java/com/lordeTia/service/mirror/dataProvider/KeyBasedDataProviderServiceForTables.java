/*
 * Provides records from plain tables, and through the archives subclass from archives, by passing
 * each record request straight to the SNC service.
 */
package com.lordeTia.service.mirror.dataProvider;

import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.domain.snow.SnowTableEntity;
import com.lordeTia.dto.MirrorColumns;
import com.lordeTia.dto.snc.RecordList;
import com.lordeTia.ws.SncService;

import jakarta.annotation.Resource;

import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class KeyBasedDataProviderServiceForTables extends AbstractKeyBasedDataProviderServiceForTables {

    @Resource
    protected Map<String, String> snowWSObjectsNames;

    @Override
    protected RecordList getRecords(SncService.GetRecords request, MirrorColumns mirrorColumns) {
        // Sends the request as given, without the setLeaveUnprocessed(true) that the backup
        // providers add.
        return sncService.getRecords(request, mirrorColumns);
    }

    @Override
    public boolean supports(Object type) {
        return type instanceof SnowTableEntity || type == SnowEntityDefinitionType.TABLE;
    }
}
