/*
 * Streams the JSON body of a records response and returns its rows in batches, so a large "result"
 * array is never held in memory at once. The first call to loadNextBatchOfRawRows creates a parser
 * and stores it in the UnmarshallerContext, and each later call resumes that same parser where the
 * previous batch stopped. parse skips ahead to the "result" array, parseResult collects rows up to
 * processBatchSize, and getRow turns each row into a map ordered by column. Once no rows remain,
 * the rest of the body is read and the context is marked finished, which hasNext reports, and
 * close then releases the parser and the stream.
 */
package com.lordeTia.ws.impl.rest.json.deserializers.record_list;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;
import com.lordeTia.dto.MirrorColumn;
import com.lordeTia.dto.MirrorColumns;
import com.lordeTia.service.LordeTiaException;
import com.lordeTia.service.mirror.interruption.SyncRunInterruptionChecker;
import com.lordeTia.service.synchronization.task.ReferenceFieldType;
import com.lordeTia.util.IOUtils;
import com.lordeTia.util.collections.StringList;
import com.lordeTia.ws.httpclient.init.spring.HttpComponentsClient4HttpResponse;
import com.lordeTia.ws.impl.common.UnmarshallerUtils;
import com.lordeTia.ws.impl.rest.ClientHttpResponseHolder;
import com.lordeTia.ws.impl.rest.json.parser.JsonParserUtils;
import com.lordeTia.ws.unmarshaller.generic.JsonParserDetails;
import com.lordeTia.ws.unmarshaller.generic.UnmarshallerContext;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpInputMessage;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestClientResponseException;

import tools.jackson.core.JsonParser;
import tools.jackson.core.JsonToken;
import tools.jackson.core.exc.InputCoercionException;
import tools.jackson.databind.DeserializationContext;
import tools.jackson.databind.ObjectMapper;

@Component
public class RecordsResponseStreamingParser implements RecordsResponseParser {

    /**
     * Column types whose null value is accepted as is, so getValueAsString does not record the
     * column as missing.
     */
    private static final Set<String> TYPES_ALLOWING_NULL_VALUES = Set.of("wiki_text", "compressed");

    /**
     * Only used to create the per-response streaming parser over the HTTP body.
     */
    private final ObjectMapper objectMapper;
    private final JsonParserUtils jsonParserUtils;
    /**
     * Checked before every row, so a long result array can be stopped partway through.
     */
    private final SyncRunInterruptionChecker interruptionChecker;

    private final Logger logger = LoggerFactory.getLogger(getClass());

    public RecordsResponseStreamingParser(
            @Qualifier("restJsonMapper") ObjectMapper objectMapper,
            JsonParserUtils jsonParserUtils,
            SyncRunInterruptionChecker interruptionChecker
    ) {
        this.objectMapper = objectMapper;
        this.jsonParserUtils = jsonParserUtils;
        this.interruptionChecker = interruptionChecker;
    }

    /**
     * Any failure marks the context failed, which later makes close shut the HTTP response
     * forcefully. RestClientResponseException is rethrown unchanged, and every other exception is
     * wrapped in LordeTiaException.
     */
    @Override
    public <T> List<LinkedHashMap<String, Object>> loadNextBatchOfRawRows(String tableName, UnmarshallerContext<T> ctx, JsonParser p, DeserializationContext ctxt, HttpInputMessage httpInputMessage, MirrorColumns columns, ReferenceFieldType referenceFieldType, ImmutableList<String> specialExcludedColumns) throws IOException {
        try {

            //Creates the JSON parser only once per response
            if(ctx.jsonParserDetails() == null) {
                // The buffered stream is kept in the parser details next to the parser so that
                // close can release both.
                var bufferedInputStream = new BufferedInputStream(httpInputMessage.getBody());
                ctx.setJsonParserDetails(
                        new JsonParserDetails(objectMapper.createParser(bufferedInputStream), bufferedInputStream, httpInputMessage)
                );
            }
            return parse(ctx.jsonParserDetails().jsonParser(), columns, referenceFieldType, specialExcludedColumns, ctx);
        } catch(Exception e) {
            ctx.markFailed();
            if(e instanceof RestClientResponseException) {
                throw e;
            }
            throw new LordeTiaException("Failed to parse a response from ServiceNow.", e);
        }
    }

    @Override
    public boolean hasNext(UnmarshallerContext<?> context) {
        return !context.isParsingFinished();
    }

    private List<LinkedHashMap<String, Object>> parse(JsonParser p, MirrorColumns columns, ReferenceFieldType referenceFieldType, ImmutableList<String> specialExcludedColumns, UnmarshallerContext<?> ctx) throws IOException {

        // Runs only until the result array has been found. On later calls parsingResults is
        // already true, so the loop is skipped and reading resumes right after the last row. If
        // the input ends before a "result" array appears, rawRows stays null and the response is
        // treated as finished.
        while(!ctx.isParsingResults()) {
            if(p.nextToken() == null) {
                break;
            }

            var isArray = p.currentToken() == JsonToken.START_ARRAY;
            var fieldName = p.currentName();

            if("result".equals(fieldName) && isArray) {
                ctx.setParsingResults(true);
                break;
            }
        }

        // A null here means that no row was read in this call, which signals the end of the
        // results.
        List<LinkedHashMap<String, Object>> rawRows = null;

        if(ctx.isParsingResults()) {
            rawRows = parseResult(p, columns, referenceFieldType, specialExcludedColumns, ctx);
        }


        /*
         Parsing finished, we intentionally read rest of the response.
         */
        if(rawRows == null) {
            // The remaining tokens are consumed so the whole body is read before the stream is
            // closed. An empty list, together with parsingFinished, makes hasNext return false.
            jsonParserUtils.readRestOfResponse(p);
            rawRows = new ArrayList<>(0);
            ctx.setParsingFinished(true);
        }

        return rawRows;
    }

    private List<LinkedHashMap<String, Object>> parseResult(JsonParser p, MirrorColumns columns, ReferenceFieldType referenceFieldType, ImmutableList<String> specialExcludedColumns, UnmarshallerContext<?> ctx) throws IOException {
        List<LinkedHashMap<String, Object>> rawRows = null;

        boolean isRowStart;

        // Example with batch size 2 and result [a,b,c]: the first call returns [a,b] and stops at
        // the size check. The second call reads c, then END_ARRAY ends the loop and [c] is
        // returned. The third call reads the token after the array, finds no row start, returns
        // null, and parse finishes.
        do {
            interruptionChecker.check();

            p.nextToken();
            isRowStart = p.currentToken() == JsonToken.START_ARRAY || p.currentToken() == JsonToken.START_OBJECT;

            if(isRowStart) {
                if(rawRows == null) {
                    rawRows = new ArrayList<>(ctx.processBatchSize());
                }

                // getRow consumes the tokens up to the row's closing token, so the next nextToken
                // lands on the following row or on END_ARRAY.
                rawRows.add(getRow(p, p.currentToken(), columns, referenceFieldType, specialExcludedColumns, ctx));

                // The parser is left just after this row, so the next call continues from there.
                if(rawRows.size() == ctx.processBatchSize()) {
                    break;
                }
            }

        } while (isRowStart);

        return rawRows;
    }

    private LinkedHashMap<String, Object> getRow(JsonParser p, JsonToken jsonToken, MirrorColumns columns, ReferenceFieldType referenceFieldType, ImmutableList<String> specialExcludedColumns, UnmarshallerContext<?> ctx) throws IOException {
        // Precondition: the parser must be positioned on the row's opening token.
        if(Objects.requireNonNull(p.currentToken()) != jsonToken) {
            throw new LordeTiaException("Unexpected token: " + p.currentToken());
        }

        // Sized from the expected column count to avoid rehashing while columns are added.
        LinkedHashMap<String, Object> objectMap = Maps.newLinkedHashMapWithExpectedSize(UnmarshallerUtils.getInitialColumnCount(columns, referenceFieldType, specialExcludedColumns));

        // In array form, values are matched by position to columns.getOriginalNames. An integer
        // token is read as a count of empty columns rather than as a value. Example with names
        // [a,b,c,d,e] and row ["x",3,"y"]: a=x, then b, c and d are set to null, and columnIdx
        // ends at 3 and is incremented to 4, so "y" goes to e.
        if(jsonToken == JsonToken.START_ARRAY) {
            StringList columnNames = columns.getOriginalNames();
            var columnIdx = 0;
            while ((p.nextToken()) != JsonToken.END_ARRAY) {
                var columnName = columnNames.get(columnIdx);
                var specialValue = getSpecialValue(p);

                if(specialValue == null) {
                    objectMap.put(columnName, getValueAsString(p, ctx, columnName, columns));
                } else if(specialValue > 0){
                    // a positive number stands for that many consecutive empty columns
                    var idxOffset = columnIdx;

                    for(var i = 0 ; i < specialValue ; i++) {
                        columnIdx = idxOffset + i;
                        columnName = columnNames.get(columnIdx);
                        objectMap.put(columnName, null);
                    }
                }

                columnIdx++;
            }
            return objectMap;
        }

        // In object form, each field is either a scalar or an object holding value and
        // display_value. A pair is stored twice, under the field name and under "dv_" plus the
        // name, and a key that is absent leaves that entry null.
        while (p.nextToken() != JsonToken.END_OBJECT) {
            var objectFieldName = p.currentName();
            p.nextToken();

            if (p.currentToken() == JsonToken.START_OBJECT) {
                String value = null;
                String displayValue = null;
                while (p.nextToken() != JsonToken.END_OBJECT) {
                    if ("value".equals(p.currentName())) {
                        value = getValueAsString(p, ctx, objectFieldName, columns);
                    }

                    if ("display_value".equals(p.currentName())) {
                        displayValue = getValueAsString(p, ctx, objectFieldName, columns);
                    }
                }

                objectMap.put(objectFieldName, value);
                objectMap.put("dv_" + objectFieldName, displayValue);
            } else {
                Object objectValue = getValueAsString(p, ctx, objectFieldName, columns);
                objectMap.put(objectFieldName, objectValue);
            }
        }

        return objectMap;
    }

    /**
     * If the token has no text value, the column is recorded in the context as missing, unless its
     * type is listed in TYPES_ALLOWING_NULL_VALUES. An empty string is returned as null, so empty
     * and absent values look the same to callers.
     */
    private String getValueAsString(JsonParser p, UnmarshallerContext<?> ctx, String columnName, MirrorColumns columns) throws IOException {
        var value = p.getValueAsString();

        if(value == null) {
            MirrorColumn mirrorColumn = columns.asOriginalNameMap().get(columnName);

            var canBeNull =  mirrorColumn != null && mirrorColumn.getSnowType() != null && TYPES_ALLOWING_NULL_VALUES.contains(mirrorColumn.getSnowType());

            if (!canBeNull) {
                ctx.addMissingColumnName(columnName);
            }
        }

        return value != null && !value.isEmpty() ? value : null;
    }

    /**
     * Returns the integer for an integer token and null for every other token. An integer too
     * large for an int is rethrown unchecked, which the caller's catch turns into a failure.
     */
    private Integer getSpecialValue(JsonParser p) {
        if(p.currentToken() == JsonToken.VALUE_NUMBER_INT) {
            try {
                return p.getValueAsInt();
            } catch (InputCoercionException e) {
                throw new RuntimeException(e);
            }
        } else {
            return null;
        }
    }

    @Override
    public void close(UnmarshallerContext<?> ctx) {
        var parserDetails = ctx.jsonParserDetails();
        if(parserDetails == null) {
            return; //no stream to close
        }

        try {
            if(ctx.hasFailed() && ClientHttpResponseHolder.get() instanceof HttpComponentsClient4HttpResponse) {
                try {
                    ((HttpComponentsClient4HttpResponse) ClientHttpResponseHolder.get()).closeForcefully();
                } catch (Exception e) {
                    logger.info("Failed to close HTTP response.", e);
                }
            }

            IOUtils.closeQuietly(parserDetails.inputStream());
            parserDetails.jsonParser().close();
        } catch (Exception e) {
            logger.warn("Failed to close JSON parser.", e);
        }

        IOUtils.closeQuietly(parserDetails.inputStream());
    }
}
