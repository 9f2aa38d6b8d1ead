/*
 * Turns a record-list JSON response into typed RecordList batches, either in one pass through
 * Jackson or batch by batch from an HTTP body. Both public entry points feed the same private
 * loop. It asks a RecordsResponseParser for raw rows, lets the raw-data hooks filter them,
 * optionally coalesces display values, and converts each row through the subclass's prepareValue.
 * Table, columns and reference type are read from the unmarshaller data in UnmarshallerParamHolder
 * on each call. Every finished batch goes to a consumer, followed by a sync-run interruption
 * check, and the parser is closed on every exit from the loop.
 */
package com.lordeTia.ws.impl.rest.json.deserializers.record_list;

import com.google.common.collect.ImmutableList;
import com.lordeTia.domain.snow.DataFormat;
import com.lordeTia.dto.MirrorColumn;
import com.lordeTia.dto.MirrorColumns;
import com.lordeTia.dto.snc.LastSysIdAwareHelper;
import com.lordeTia.dto.snc.RecordList;
import com.lordeTia.dto.snc.RecordRow;
import com.lordeTia.service.logging.TaskLogger;
import com.lordeTia.service.mirror.SysColumnsList;
import com.lordeTia.service.mirror.interruption.SyncRunInterruptionChecker;
import com.lordeTia.service.mirror.tasks.LastSysIds;
import com.lordeTia.service.synchronization.task.ReferenceFieldType;
import com.lordeTia.util.collections.StringList;
import com.lordeTia.ws.SncReferenceFieldType;
import com.lordeTia.ws.impl.rest.PerformanceApiConfig;
import com.lordeTia.ws.impl.rest.PerformanceApiResponseStyle;
import com.lordeTia.ws.impl.rest.UnmarshallerParamHolder;
import com.lordeTia.ws.unmarshaller.CoalesceDisplayValues;
import com.lordeTia.ws.unmarshaller.data.AbstractRecordListUnmarshallerData;
import com.lordeTia.ws.unmarshaller.data.RecordListUnmarshallerData;
import com.lordeTia.ws.unmarshaller.generic.GenericRecordListUnmarshaller;
import com.lordeTia.ws.unmarshaller.generic.RawData;
import com.lordeTia.ws.unmarshaller.generic.RawDataCallback;
import com.lordeTia.ws.unmarshaller.generic.UnmarshallerContext;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpInputMessage;

import tools.jackson.core.JacksonException;
import tools.jackson.core.JsonParser;
import tools.jackson.core.exc.StreamReadException;
import tools.jackson.databind.DeserializationContext;
import tools.jackson.databind.ValueDeserializer;

/**
 * Subclasses supply prepareValue and may replace createRecordRow; T is the concrete list type
 * built for each batch.
 */
public abstract class AbstractRecordListJsonDeserializer<T extends RecordList> extends ValueDeserializer<T> {
    private final Class<T> deserializedObjectType;
    private final UnmarshallerParamHolder unmarshallerParamHolder;
    private final GenericRecordListUnmarshaller<T> genericRecordListUnmarshaller;
    private final CoalesceDisplayValues coalesceDisplayValues = new CoalesceDisplayValues();
    private final RawData rawData;
    private final RawDataCallback rawDataCallback;
    /**
     * Built here rather than injected, and used only by the Jackson entry point; the streaming
     * entry point uses the injected parser below.
     */
    private final RecordsResponseParser recordsResponseDefaultParser = new RecordsResponseDefaultParser();
    private final RecordsResponseParser recordsResponseStreamingParser;

    private final TaskLogger taskLogger;
    private final SyncRunInterruptionChecker syncRunInterruptionChecker;
    private final PerformanceApiConfig performanceApiConfig;

    @Autowired
    public AbstractRecordListJsonDeserializer(
            final Class<T> deserializedObjectType,
            final UnmarshallerParamHolder unmarshallerParamHolder,
            final GenericRecordListUnmarshaller genericRecordListUnmarshaller,
            final RawData rawData,
            final RawDataCallback rawDataCallback,
            final RecordsResponseStreamingParser recordsResponseStreamingParser,
            final TaskLogger taskLogger,
            final SyncRunInterruptionChecker syncRunInterruptionChecker,
            final PerformanceApiConfig performanceApiConfig) {
        this.deserializedObjectType = deserializedObjectType;
        this.unmarshallerParamHolder = unmarshallerParamHolder;
        this.genericRecordListUnmarshaller = genericRecordListUnmarshaller;
        this.rawData = rawData;
        this.rawDataCallback = rawDataCallback;
        this.recordsResponseStreamingParser = recordsResponseStreamingParser;
        this.taskLogger = taskLogger;
        this.syncRunInterruptionChecker = syncRunInterruptionChecker;
        this.performanceApiConfig = performanceApiConfig;
    }

    @Override
    public T deserialize(final JsonParser parser, final DeserializationContext ctxt) throws JacksonException {
        // The default parser yields a single batch and ctx::setResult keeps it, so the list
        // returned is that one batch.
        final UnmarshallerContext<T> ctx = new UnmarshallerContext<>(this.unmarshallerParamHolder.getUnmarshallerData().processBatchSize());

        this.deserialize(
                ctx,
                parser,
                ctxt,
                this.recordsResponseDefaultParser,
                false,
                null,
                this.deserializedObjectType,
                ctx::setResult
        );

        return ctx.getResult();
    }

    /**
     * Each batch is handed to responseConsumer and only the last sys ids are returned. The context
     * starts with LastSysIds.create(0), so if no batch gives non-null ids, that initial value
     * comes back.
     */
    public LastSysIds deserialize(final HttpInputMessage httpInputMessage, final Consumer<T> responseConsumer) throws JacksonException {
        final UnmarshallerContext<LastSysIds> ctx = new UnmarshallerContext<>(this.unmarshallerParamHolder.getUnmarshallerData().processBatchSize());
        ctx.setResult(LastSysIds.create(0));

        this.deserialize(
                ctx,
                null,
                null,
                this.recordsResponseStreamingParser,
                true,
                httpInputMessage,
                LastSysIds.class,
                it -> {
                    final SysColumnsList sysColumnsList = this.unmarshallerParamHolder.getUnmarshallerData().sysColumnsList();
                    final LastSysIds lastSysIds = LastSysIdAwareHelper.getLastSysIdsFromList(it, sysColumnsList.getSysIdColumns());
                    if (this.taskLogger.isDebugEnabled()) {
                        this.taskLogger.log("Last SysId: {}", lastSysIds, getClass());
                    }
                    // A null result leaves the ids from an earlier batch in place, so the returned
                    // value reflects the latest batch that produced ids.
                    if (lastSysIds != null) {
                        ctx.setResult(lastSysIds);
                    }
                    // The ids are recorded before the caller sees the batch.
                    responseConsumer.accept(it);
                }
        );

        return ctx.getResult();
    }

    private <U> void deserialize(
            final UnmarshallerContext<U> ctx,
            final JsonParser parser,
            final DeserializationContext ctxt,
            final RecordsResponseParser recordsResponseParser,
            final boolean isStreaming,
            final HttpInputMessage httpInputMessage,
            final Class<U> resultType,
            final Consumer<T> responseConsumer
    ) throws JacksonException {
        // The cast sits outside the try, so data of another type fails with ClassCastException
        // rather than the wrapped StreamReadException.
        final AbstractRecordListUnmarshallerData<?> unmarshallerData = (AbstractRecordListUnmarshallerData<?>) this.unmarshallerParamHolder.getUnmarshallerData();
        // Only RecordListUnmarshallerData carries a mirror database id and a data format; for
        // other data these become null and reach prepareValue as null.
        final Long mirrorDbId = unmarshallerData instanceof RecordListUnmarshallerData ? ((RecordListUnmarshallerData) unmarshallerData).getMirrorDbId() : null;
        final Optional<DataFormat> dataFormat = unmarshallerData instanceof RecordListUnmarshallerData ? ((RecordListUnmarshallerData) unmarshallerData).getDataFormat() : Optional.empty();
        final MirrorColumns mirrorColumns = unmarshallerData.getTableColumns();
        final String tableName = unmarshallerData.getTableName();
        final ReferenceFieldType referenceFieldType = unmarshallerData.getReferenceFieldType();
        final SncReferenceFieldType sncReferenceFieldType = unmarshallerData.getSncReferenceFieldType();

        try {
            while (recordsResponseParser.hasNext(ctx)) {
                // A fresh list is created per batch, so the column lookups below come from that
                // instance and each consumer call receives its own list.
                final T records = this.genericRecordListUnmarshaller.newInstance(unmarshallerData);
                // Without columns, the original names are null and the lookup map is empty; both
                // are passed on as they are.
                final StringList mirrorColumnsOriginalNames = records.getColumns() != null ? records.getColumns().getOriginalNames() : null;
                final Map<String, MirrorColumn> mirrorColumnsByOriginalName = records.getColumns() != null ? records.getColumns().asOriginalNameMap() : Collections.emptyMap();

                List<LinkedHashMap<String, Object>> rawRows = loadNextBatchOfRawRows(
                        tableName,
                        httpInputMessage,
                        recordsResponseParser,
                        parser,
                        ctxt,
                        mirrorColumns,
                        referenceFieldType,
                        unmarshallerData.getSpecialExcludedColumns(),
                        resultType,
                        ctx
                );

                // Display values are not coalesced when streaming with the array response style
                if (!isStreaming || !PerformanceApiResponseStyle.isArray(this.performanceApiConfig.responseStyle())) {
                    this.coalesceDisplayValues.coalesce(rawRows, mirrorColumns, referenceFieldType, sncReferenceFieldType);
                }

                for (final LinkedHashMap<String, Object> rawRow : rawRows) {
                    final RecordRow record = this.createRecordRow(tableName, mirrorColumns, mirrorColumnsByOriginalName, rawRow, mirrorDbId, dataFormat.orElse(null));
                    records.add(record);
                    // Called once per record, right after it is added, with the batch's columns
                    // and the shared context.
                    this.genericRecordListUnmarshaller.afterValuesPrepared(record, records.getColumns(), mirrorColumnsOriginalNames, ctx);
                }

                // Runs once per batch after all rows are added, before the consumer sees the list.
                this.genericRecordListUnmarshaller.afterAllRecordsParsed(records, ctx);
                responseConsumer.accept(records);
                // Checked after the batch is delivered, so an interrupted run still hands over the
                // batch it had finished.
                this.syncRunInterruptionChecker.check();
            }
        } catch (Exception e) {
            throw new StreamReadException(parser, "Failed to parse input", e);
        } finally {
            // Runs on success and on failure alike, so the parser can release what it holds.
            recordsResponseParser.close(ctx);
        }
    }

    /**
     * Default row building copies the raw map into a RecordRow, then replaces every value with the
     * subclass's prepareValue result. Values are cast to String, so raw rows must hold strings or
     * nulls.
     */
    protected RecordRow createRecordRow(final String tableName, final MirrorColumns mirrorColumns, final Map<String, MirrorColumn> mirrorColumnsByOriginalName, final LinkedHashMap<String, Object> rawRow, final Long mirrorDbId, final DataFormat dataFormat) {
        final RecordRow recordRow = RecordRow.fromLinkedHashMapColumns(rawRow);
        recordRow.tweakValues((columnName, value) -> prepareValue(tableName, mirrorColumns, (String) value, columnName, mirrorColumnsByOriginalName, mirrorDbId,dataFormat));

        return recordRow;
    }

    /**
     * Converts one raw string cell into the value stored in the record; the subclass decides which
     * table name and conversion apply.
     */
    protected abstract Object prepareValue(final String tableName, final MirrorColumns columns, final String value, final String columnName, final Map<String, MirrorColumn> mirrorColumnsByOriginalName, final Long mirrorDbId,final DataFormat dataFormat);

    /**
     * The callback sees the rows exactly as parsed, before rows without a sys id are removed and
     * special excluded columns are handled. The list returned by the last step is what the loop
     * uses.
     */
    private <U> List<LinkedHashMap<String, Object>> loadNextBatchOfRawRows(String tableName, HttpInputMessage httpInputMessage, RecordsResponseParser recordsResponseParser, JsonParser parser, DeserializationContext ctxt, MirrorColumns columns, ReferenceFieldType referenceFieldType, ImmutableList<String> specialExcludedColumns, Class<U> resultType, UnmarshallerContext<U> ctx) throws IOException {
        final List<LinkedHashMap<String, Object>> rawRows = recordsResponseParser.loadNextBatchOfRawRows(tableName, ctx, parser, ctxt, httpInputMessage, columns, referenceFieldType, specialExcludedColumns);
        this.rawDataCallback.afterDataReceived(tableName, rawRows);
        this.rawData.tweakRawRowsToRemoveRowsWithoutSysId(tableName, rawRows, columns);
        return this.rawData.tweakRawRowsToHandleSpecialExcludedColumns(rawRows, specialExcludedColumns);
    }
}
