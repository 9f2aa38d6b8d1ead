/*
 * Provides records from CSV-format backups. Records are fetched unprocessed, and then every column
 * whose source type the csvFileDataConverter says needs conversion has its values rewritten
 * through that converter.
 */
package com.lordeTia.service.mirror.dataProvider;

import com.lordeTia.domain.snow.BackupFormat;
import com.lordeTia.domain.snow.SnowBackupEntity;
import com.lordeTia.dto.MirrorColumn;
import com.lordeTia.dto.MirrorColumns;
import com.lordeTia.dto.snc.RecordList;
import com.lordeTia.dto.snc.RecordRow;
import com.lordeTia.service.mirror.dialect.data.converter.DataConverter;
import com.lordeTia.service.mirror.replication.RecordsRequest;
import com.lordeTia.ws.SncService;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class KeyBasedDataProviderServiceForCsvBackups extends AbstractKeyBasedDataProviderServiceForBackups {

    /**
     * Injected by qualifier so that the CSV converter, and not another DataConverter bean, decides
     * which columns are converted and how.
     */
    @Autowired
    @Qualifier("csvFileDataConverter")
    private DataConverter dataConverter;

    @Override
    protected RecordList getRecords(SncService.GetRecords request, MirrorColumns mirrorColumns) {
        request.setLeaveUnprocessed(true);  // The values are converted below
        RecordList records = sncService.getRecords(request, mirrorColumns);

        doConversion(records);
        return records;
    }

    @Override
    public RecordList getDataByLastSysIds(RecordsRequest req) {
        // Records from the inherited last-sys-ids path are converted as well, so both fetch paths
        // return converted values.
        RecordList records = super.getDataByLastSysIds(req);
        doConversion(records);
        return records;
    }

    private void doConversion(RecordList records) {
        // The columns to convert are worked out once per record list from its column metadata,
        // then applied row by row.
        Map<String, String> columnsToConvert = getColumnsToConvert(records);
        Set<String> columnNamesToConvert = columnsToConvert.keySet();

        for (RecordRow row: records) {
            row.withEachColumn((columnName, value) -> {
                if (columnNamesToConvert.contains(columnName)) {
                    // Values in converted columns are cast to String, so they must arrive as
                    // strings; the column's source type selects the conversion.
                    row.setValue(
                            columnName,
                            dataConverter.convertData(columnsToConvert.get(columnName), 0, (String)value, DataConverter.NOOP_DATA_CONVERTER_CALLBACK));
                }
            });
        }
    }

    private Map<String, String> getColumnsToConvert(RecordList records) {
        Map<String, String> columnsToConvert = new HashMap<>();

        for (MirrorColumn column: records.getColumns()) {
            if (dataConverter.isConversionRequired(column.getSnowType(), 0)) {
                columnsToConvert.put(column.getName(), column.getSnowType());
            }
        }

        return columnsToConvert;
    }

    @Override
    public boolean supports(Object type) {
        // Only backups whose format is CSV match; XML backups go to the XML provider.
        return type instanceof SnowBackupEntity && ((SnowBackupEntity) type).getFormat() == BackupFormat.CSV;
    }
}
