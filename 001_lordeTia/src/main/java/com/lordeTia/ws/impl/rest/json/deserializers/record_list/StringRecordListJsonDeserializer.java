/*
 * Spring component that binds the shared record-list JSON deserializer to StringRecordList,
 * passing its collaborators, including the streaming records parser, to the abstract base class.
 * Its only behaviour of its own is prepareValue, which keeps every field as the string it was read
 * as, so this record list holds untyped text values.
 */
package com.lordeTia.ws.impl.rest.json.deserializers.record_list;

import com.lordeTia.domain.snow.DataFormat;
import com.lordeTia.dto.MirrorColumn;
import com.lordeTia.dto.MirrorColumns;
import com.lordeTia.dto.snc.StringRecordList;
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
public class StringRecordListJsonDeserializer extends AbstractRecordListJsonDeserializer<StringRecordList> {

    @Autowired
    public StringRecordListJsonDeserializer(UnmarshallerParamHolder unmarshallerParamHolder, GenericRecordListUnmarshaller<StringRecordList> genericRecordListUnmarshaller, RawData rawData, RawDataCallback rawDataCallback, RecordsResponseStreamingParser recordsResponseStreamingParser, TaskLogger taskLogger, SyncRunInterruptionChecker syncRunInterruptionChecker, PerformanceApiConfig performanceApiConfig) {
        super(StringRecordList.class, unmarshallerParamHolder, genericRecordListUnmarshaller, rawData, rawDataCallback, recordsResponseStreamingParser, taskLogger, syncRunInterruptionChecker, performanceApiConfig);
    }

    /**
     * Returns the value unchanged and ignores the table, column metadata, mirror id and data
     * format, so no type conversion happens for this record list.
     */
    @Override
    protected Object prepareValue(String tableName, MirrorColumns columns, String value, String columnName, Map<String, MirrorColumn> mirrorColumnsByOriginalName, Long mirrorDbId, DataFormat dataFormat) {
        return value;
    }
}
