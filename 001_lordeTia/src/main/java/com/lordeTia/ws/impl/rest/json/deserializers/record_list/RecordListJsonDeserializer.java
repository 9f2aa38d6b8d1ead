/*
 * Handles plain record lists: the base class does all parsing and batching, and this subclass only
 * routes each cell's conversion to the injected GenericRecordListUnmarshaller with the caller's
 * table name. It keeps the default createRecordRow, so each raw row is copied into a RecordRow and
 * every value passes through prepareValue.
 */
package com.lordeTia.ws.impl.rest.json.deserializers.record_list;

import com.lordeTia.domain.snow.DataFormat;
import com.lordeTia.dto.MirrorColumn;
import com.lordeTia.dto.MirrorColumns;
import com.lordeTia.dto.snc.RecordList;
import com.lordeTia.service.logging.TaskLogger;
import com.lordeTia.service.mirror.interruption.SyncRunInterruptionChecker;
import com.lordeTia.ws.impl.rest.PerformanceApiConfig;
import com.lordeTia.ws.impl.rest.UnmarshallerParamHolder;
import com.lordeTia.ws.unmarshaller.generic.GenericRecordListUnmarshaller;
import com.lordeTia.ws.unmarshaller.generic.RawData;
import com.lordeTia.ws.unmarshaller.generic.RawDataCallback;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RecordListJsonDeserializer extends AbstractRecordListJsonDeserializer<RecordList> {

    /**
     * Held with its RecordList type here because the base class keeps its own copy private.
     */
    private final GenericRecordListUnmarshaller<RecordList> genericRecordListUnmarshaller;

    @Autowired
    public RecordListJsonDeserializer(final UnmarshallerParamHolder unmarshallerParamHolder,
                                      final GenericRecordListUnmarshaller<RecordList> genericRecordListUnmarshaller,
                                      final RawData rawData,
                                      final RawDataCallback rawDataCallback,
                                      final RecordsResponseStreamingParser recordsResponseStreamingParser,
                                      final TaskLogger taskLogger,
                                      final SyncRunInterruptionChecker syncRunInterruptionChecker,
                                      final PerformanceApiConfig performanceApiConfig) {
        super(RecordList.class, unmarshallerParamHolder, genericRecordListUnmarshaller, rawData, rawDataCallback, recordsResponseStreamingParser, taskLogger, syncRunInterruptionChecker, performanceApiConfig);
        this.genericRecordListUnmarshaller = genericRecordListUnmarshaller;
    }

    @Override
    protected Object prepareValue(String tableName, MirrorColumns columns, String value, String columnName, Map<String, MirrorColumn> mirrorColumnsByOriginalName, final Long mirrorDbId, final DataFormat dataFormat) {
        // Unlike the attachment deserializer, the real table name is passed through, so conversion
        // follows that table's columns.
        return this.genericRecordListUnmarshaller.prepareValue(tableName, columnName, value, columns, mirrorColumnsByOriginalName, mirrorDbId, dataFormat);
    }
}
