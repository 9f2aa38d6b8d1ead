/*
 * Supplies raw rows to the record-list deserializer in batches. The shown caller loops while
 * hasNext is true, calls loadNextBatchOfRawRows once per turn and calls close when done. State
 * between calls lives in the UnmarshallerContext.
 */
package com.lordeTia.ws.impl.rest.json.deserializers.record_list;

import com.google.common.collect.ImmutableList;
import com.lordeTia.dto.MirrorColumns;
import com.lordeTia.service.synchronization.task.ReferenceFieldType;
import com.lordeTia.ws.unmarshaller.generic.UnmarshallerContext;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;

import org.springframework.http.HttpInputMessage;

import tools.jackson.core.JsonParser;
import tools.jackson.databind.DeserializationContext;

public interface RecordsResponseParser {
    <T> List<LinkedHashMap<String, Object>> loadNextBatchOfRawRows(String tableName, UnmarshallerContext<T> ctx, JsonParser parser, DeserializationContext ctxt, HttpInputMessage httpInputMessage, MirrorColumns columns, ReferenceFieldType referenceFieldType, ImmutableList<String> specialExcludedColumns) throws IOException;

    boolean hasNext(UnmarshallerContext<?> context);

    void close(UnmarshallerContext<?> ctx);
}
