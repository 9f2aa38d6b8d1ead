/*
 * Record-list unmarshaller that produces StringRecordList instances and leaves cell values as
 * text.
 */
package com.lordeTia.ws.unmarshaller.generic;

import com.lordeTia.domain.snow.DataFormat;
import com.lordeTia.dto.MirrorColumn;
import com.lordeTia.dto.MirrorColumns;
import com.lordeTia.dto.snc.StringRecordList;

import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * Generic string record list unmarshaller implementation.
 */
@Component
public class GenericStringRecordListUnmarshaller extends AbstractGenericRecordListUnmarshaller<StringRecordList> {

    @Override
    Class<StringRecordList> getTargetClass() {
        return StringRecordList.class;
    }

    /**
     * Replaces the inherited conversion, so each value reaches the record as its original string,
     * whatever the table, column or data format.
     */
    @Override
    public Object prepareValue(String tableName, String columnName, String value, MirrorColumns columns, Map<String, MirrorColumn> mirrorColumnsByOriginalName, Long mirrorDbId, DataFormat dataFormat) {
        return value;
    }

}
