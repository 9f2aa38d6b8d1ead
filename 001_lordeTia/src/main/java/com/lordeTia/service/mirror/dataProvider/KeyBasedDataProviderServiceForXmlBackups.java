/*
 * Provides records from XML-format backups, fetching them with processing left off and returning
 * them without any further conversion.
 */
package com.lordeTia.service.mirror.dataProvider;

import com.lordeTia.domain.snow.BackupFormat;
import com.lordeTia.domain.snow.SnowBackupEntity;
import com.lordeTia.dto.MirrorColumns;
import com.lordeTia.dto.snc.RecordList;
import com.lordeTia.ws.SncService;

import org.springframework.stereotype.Component;

@Component
public class KeyBasedDataProviderServiceForXmlBackups extends AbstractKeyBasedDataProviderServiceForBackups {

    @Override
    protected RecordList getRecords(SncService.GetRecords request, MirrorColumns mirrorColumns) {
        // Sets the same flag as the CSV provider, but here no conversion step follows.
        request.setLeaveUnprocessed(true);
        return sncService.getRecords(request, mirrorColumns);
    }

    @Override
    public boolean supports(Object type) {
        // Only XML-format backups match.
        return type instanceof SnowBackupEntity && ((SnowBackupEntity) type).getFormat() == BackupFormat.XML;
    }
}
