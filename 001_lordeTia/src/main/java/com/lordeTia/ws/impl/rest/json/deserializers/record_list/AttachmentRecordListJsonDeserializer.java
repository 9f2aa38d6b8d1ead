/*
 * Builds attachment record lists by converting rows cell by cell through the attachment
 * unmarshaller, instead of the base class's whole-row copy. Each cell is handed the row's
 * attachment sys id and position, so processCell has both alongside the value. Values are prepared
 * against the sys_attachment table whatever table name the caller passes.
 */
package com.lordeTia.ws.impl.rest.json.deserializers.record_list;

import com.lordeTia.domain.snow.DataFormat;
import com.lordeTia.dto.MirrorColumn;
import com.lordeTia.dto.MirrorColumns;
import com.lordeTia.dto.snc.AttachmentRecordList;
import com.lordeTia.dto.snc.RecordRow;
import com.lordeTia.service.logging.TaskLogger;
import com.lordeTia.service.mirror.interruption.SyncRunInterruptionChecker;
import com.lordeTia.ws.impl.rest.PerformanceApiConfig;
import com.lordeTia.ws.impl.rest.UnmarshallerParamHolder;
import com.lordeTia.ws.requests.SncTables;
import com.lordeTia.ws.unmarshaller.generic.GenericAttachmentRecordListUnmarshaller;
import com.lordeTia.ws.unmarshaller.generic.RawData;
import com.lordeTia.ws.unmarshaller.generic.RawDataCallback;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AttachmentRecordListJsonDeserializer extends AbstractRecordListJsonDeserializer<AttachmentRecordList> {
    private static final String POSITION_COLUMN_NAME = "position";
    private static final String ATTACHMENT_SYS_ID_COLUMN_NAME = "sys_attachment";
    /**
     * Kept as the attachment-specific type so processCell can be called; the base class's generic
     * field is private and lacks that method.
     */
    private final GenericAttachmentRecordListUnmarshaller genericRecordListUnmarshaller;

    @Autowired
    public AttachmentRecordListJsonDeserializer(final UnmarshallerParamHolder unmarshallerParamHolder,
                                                final GenericAttachmentRecordListUnmarshaller genericRecordListUnmarshaller,
                                                final RawData rawData,
                                                final RawDataCallback rawDataCallback,
                                                final RecordsResponseStreamingParser recordsResponseStreamingParser,
                                                final TaskLogger taskLogger,
                                                final SyncRunInterruptionChecker syncRunInterruptionChecker,
                                                final PerformanceApiConfig performanceApiConfig) {
        super(AttachmentRecordList.class, unmarshallerParamHolder, genericRecordListUnmarshaller, rawData, rawDataCallback, recordsResponseStreamingParser, taskLogger, syncRunInterruptionChecker, performanceApiConfig);
        this.genericRecordListUnmarshaller = genericRecordListUnmarshaller;
    }

    @Override
    protected Object prepareValue(String tableName, MirrorColumns columns, String value, String columnName, Map<String, MirrorColumn> mirrorColumnsByOriginalName, final Long mirrorDbId, final DataFormat dataFormat) {
        // tableName is ignored, and every value is prepared as if it came from the attachment
        // table.
        return this.genericRecordListUnmarshaller.prepareValue(SncTables.SYS_ATTACHMENT.getName(), columnName, value, columns, mirrorColumnsByOriginalName, mirrorDbId, dataFormat);
    }

    @Override
    protected RecordRow createRecordRow(final String tableName, final MirrorColumns mirrorColumns, final Map<String, MirrorColumn> mirrorColumnsByOriginalName, final LinkedHashMap<String, Object> rawRow, final Long mirrorDbId, final DataFormat dataFormat) {
        // A row without the sys_attachment column gets an empty string as its sys id.
        final Object currentSysId = rawRow.getOrDefault(ATTACHMENT_SYS_ID_COLUMN_NAME, "");
        // When present, position must be a numeric string, e.g. "3" gives 3, and when absent it is
        // -1. A non-numeric value throws NumberFormatException, which the base loop wraps as a
        // parse failure.
        final int position = rawRow.containsKey(POSITION_COLUMN_NAME) ? Integer.parseInt((String) rawRow.get(POSITION_COLUMN_NAME)) : -1;

        final Set<Map.Entry<String, Object>> rawRowsEntries = rawRow.entrySet();
        // Sized to the raw column count and filled only by processCell; this class's prepareValue
        // is not called from this method.
        final RecordRow record = new RecordRow(rawRowsEntries.size());
        for (final Map.Entry<String, Object> entry : rawRowsEntries) {
            final String fieldName = entry.getKey();
            final Object value = entry.getValue();
            this.genericRecordListUnmarshaller.processCell(fieldName, (String) value, record, mirrorColumns, mirrorColumnsByOriginalName, (String) currentSysId, position, mirrorDbId);
        }

        return record;
    }
}
