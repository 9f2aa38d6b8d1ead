package com.lordeTia.ws.unmarshaller.generic;

import com.lordeTia.domain.snow.DataFormat;
import com.lordeTia.dto.MirrorColumn;
import com.lordeTia.dto.MirrorColumns;
import com.lordeTia.dto.snc.RecordList;
import com.lordeTia.dto.snc.RecordRow;
import com.lordeTia.util.collections.StringList;
import com.lordeTia.ws.unmarshaller.data.UnmarshallerData;

import java.util.Map;

/**
 * Generic record set value unmarshaller
 */
public interface GenericRecordListUnmarshaller<T extends RecordList> {

    /**
     * Create new instance of T
     */
    T newInstance(UnmarshallerData unmarshallerData);

    /**
     * Prepare value from string
     */
    public Object prepareValue(final String tableName, final String columnName, String value, MirrorColumns columns, Map<String, MirrorColumn> mirrorColumnsByOriginalName, Long mirrorDbId, DataFormat dataFormat);

    /**
     * Called after values for the row are prepared
     */
    public void afterValuesPrepared(RecordRow record, MirrorColumns mirrorColumns, StringList mirrorColumnsOriginalNames, UnmarshallerContext ctx);

    /**
     * Called after all records are parsed
     */
    public void afterAllRecordsParsed(T records, UnmarshallerContext ctx);

}
