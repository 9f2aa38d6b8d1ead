/*
 * Unmarshaller that does no conversion: values stay strings and both hooks do nothing, so
 * newInstance is its only real work. Subclasses pass the concrete list type to the constructor.
 */
package com.lordeTia.ws.unmarshaller.generic;

import com.lordeTia.domain.snow.DataFormat;
import com.lordeTia.dto.MirrorColumn;
import com.lordeTia.dto.MirrorColumns;
import com.lordeTia.dto.snc.RecordList;
import com.lordeTia.dto.snc.RecordRow;
import com.lordeTia.util.collections.StringList;
import com.lordeTia.util.reflection.ReflectionUtils;
import com.lordeTia.ws.unmarshaller.data.AbstractRecordListUnmarshallerData;
import com.lordeTia.ws.unmarshaller.data.UnmarshallerData;

import java.util.Map;

public class GenericRecordListUnmarshallerNoop<T extends RecordList> implements GenericRecordListUnmarshaller<T> {
    /**
     * Set once by the constructor and instantiated reflectively on every newInstance call.
     */
    private final Class<T> targetClass;

    public GenericRecordListUnmarshallerNoop(Class<T> targetClass) {
        this.targetClass = targetClass;
    }

    @Override
    public T newInstance(UnmarshallerData unmarshallerData) {
        T records = ReflectionUtils.newInstance(targetClass);

        // With no unmarshaller data, or data that has no table columns, the new list is returned
        // with its columns left unset.
        if (unmarshallerData != null) {
            // The cast requires an AbstractRecordListUnmarshallerData; any other UnmarshallerData
            // implementation throws ClassCastException here.
            MirrorColumns columns = ((AbstractRecordListUnmarshallerData) unmarshallerData).getTableColumns();
            if (columns != null) {
                records.setColumns(columns.getCopy());
            }
        }

        return records;
    }

    @Override
    public Object prepareValue(String tableName, String columnName, String value, MirrorColumns columns, Map<String, MirrorColumn> mirrorColumnsByOriginalName, Long mirrorDbId, DataFormat dataFormat) {
        return value;
    }

    @Override
    public void afterAllRecordsParsed(T records, UnmarshallerContext ctx) {

    }

    @Override
    public void afterValuesPrepared(RecordRow record, MirrorColumns mirrorColumns, StringList mirrorColumnsOriginalNames, UnmarshallerContext ctx) {

    }
}
