/*
 * Runs ServiceNow REST requests through an SncConnector and pages large table reads by sys id
 * instead of by offset. A plain call either returns what the connector returns or, when streaming
 * applies, merges the pieces the connector passes to a callback. The paging loop rebuilds the
 * encoded query from the caller's query in each round and orders it by the sys id columns. It then
 * adds a condition past the last sys ids seen and repeats until no usable last sys ids remain.
 * Overloads fill in defaults and lead into one eight-argument method, and the SOAP-style paging
 * calls are rejected.
 */
package com.lordeTia.ws.impl.rest;

import com.lordeTia.dto.snc.AggregateResponse;
import com.lordeTia.dto.snc.LastSysIdAwareHelper;
import com.lordeTia.dto.snc.RecordList;
import com.lordeTia.service.LordeTiaException;
import com.lordeTia.service.mirror.SysColumnsList;
import com.lordeTia.service.mirror.dataProvider.LastSysIdQueryBuilder;
import com.lordeTia.service.mirror.dataProvider.query.QueryProvider;
import com.lordeTia.service.mirror.tasks.LastSysIds;
import com.lordeTia.util.ObjectHolder;
import com.lordeTia.util.SncDateHelper;
import com.lordeTia.util.collections.CollectionUtils;
import com.lordeTia.util.reflection.ReflectionUtils;
import com.lordeTia.ws.FindSncObjectCallback;
import com.lordeTia.ws.ServiceNowApiTemplate;
import com.lordeTia.ws.ServiceNowConfig;
import com.lordeTia.ws.connection.SncConnector;
import com.lordeTia.ws.impl.rest.url.ServiceNowRestApiUtils;
import com.lordeTia.ws.requests.SncEncodedQuery;
import com.lordeTia.ws.requests.rest.GetRestApiRequest;
import com.lordeTia.ws.requests.rest.RestApiRequest;
import com.lordeTia.ws.requests.soap.GetRecordsRequest;
import com.lordeTia.ws.unmarshaller.data.UnmarshallerData;
import com.lordeTia.ws_impl.RecordBatchSize;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;

import org.springframework.beans.factory.annotation.Autowired;

public class LordeTiaRestApiTemplateImpl implements ServiceNowApiTemplate<RestApiRequest, GetRestApiRequest> {

    /**
     * Set through setSncConnector rather than autowired; every call path uses it, so it must be
     * set before the first request.
     */
    private SncConnector sncConnector;

    /**
     * Supplies the page size when a paged request carries no limit.
     */
    @Autowired
    protected RecordBatchSize recordBatchSize;

    private final SncDateHelper sncDateHelper;

    @Autowired
    private ServiceNowConfig serviceNowConfig;

    @Autowired
    private ServiceNowRestApiUtils serviceNowRestApiUtils;

    @Autowired
    public LordeTiaRestApiTemplateImpl(SncDateHelper sncDateHelper) {
        this.sncDateHelper = sncDateHelper;
    }

    /**
     * Streaming support is decided from the configured API type, the request and the target class
     * together; the connector may then deliver the response in several pieces.
     */
    @SuppressWarnings("unchecked")
    @Override
    public <T> T call(RestApiRequest request, Class<T> classType, UnmarshallerData unmarshallerData) {
        if (serviceNowRestApiUtils.supportsStreaming(serviceNowConfig.getApi(), request, classType)) {
            ObjectHolder<T> responseHolder = new ObjectHolder<>();
            sncConnector.getResponseFor(request, classType, classType, unmarshallerData, (it) -> {
                // The first piece becomes the result. Later RecordList pieces are appended to it,
                // which assumes the first piece was a RecordList, and a later AggregateResponse
                // replaces it; later pieces of any other type are dropped.
                if (responseHolder.getValue() == null) {
                    responseHolder.setValue(it);
                } else if (it instanceof RecordList recordList) {
                    ((RecordList) responseHolder.getValue()).addAll(recordList);
                } else if (it instanceof AggregateResponse) {
                    responseHolder.setValue(it);
                }
            });
            return responseHolder.getValue();
        } else {
            // Without streaming, the connector's return value is the whole response, so the
            // callback pieces are not needed.
            return sncConnector.getResponseFor(request, classType, classType, unmarshallerData, it -> {
                // We ignore the callback here.
            });
        }
    }

    @Override
    public <T> T call(RestApiRequest request, Class<T> classType) {
        return call(request, classType, null);
    }

    /**
     * Each batch of type batchClass goes to responseConsumer, and the connector returns the
     * LastSysIds that the next page starts from.
     */
    @Override
    public <U> LastSysIds call(RestApiRequest request, Class<U> batchClass, UnmarshallerData unmarshallerData, Consumer<U> responseConsumer) {
        return sncConnector.getResponseFor(request, LastSysIds.class, batchClass, unmarshallerData, responseConsumer);
    }

    /**
     * The shorter overloads only fill in defaults: a new FindSncObjectCallback, null unmarshaller
     * data, SysColumnsList.getDefaultList() and an empty prefix list.
     */
    @Override
    public <T, U extends List<T>> U callUsingSysIdPaging(GetRestApiRequest request, Class<U> responseClass, UnmarshallerData unmarshallerData) {
        return callUsingSysIdPaging(request, responseClass, new FindSncObjectCallback(), unmarshallerData);
    }

    @Override
    public <T, U extends List<T>> U callUsingSysIdPaging(GetRestApiRequest request, Class<U> responseClass) {
        return callUsingSysIdPaging(request, responseClass, new FindSncObjectCallback());
    }

    @Override
    public <T, U extends List<T>> U callUsingSysIdPaging(GetRestApiRequest request, Class<U> responseClass, FindSncObjectCallback callback) {
        //noinspection ConstantConditions
        return callUsingSysIdPaging(request, responseClass, callback, null);
    }

    @Override
    public <T, U extends List<T>> U callUsingSysIdPaging(GetRestApiRequest request, Class<U> responseClass, FindSncObjectCallback callback, UnmarshallerData unmarshallerData) {
        return callUsingSysIdPaging(request, responseClass, callback, unmarshallerData, SysColumnsList.getDefaultList(), new ArrayList<>());
    }

    /**
     * The batch processor is a no-op because, with a non-null responseConsumer, the loop hands
     * batches to the consumer instead.
     */
    @Override
    public <T, U extends List<T>> void callUsingSysIdPaging(GetRestApiRequest request, Class<U> responseClass, FindSncObjectCallback callback, UnmarshallerData unmarshallerData, SysColumnsList sysColumnsList, List<String> prefixes, Consumer<U> responseConsumer) {
        callUsingSysIdPaging(request, responseClass, callback, unmarshallerData, sysColumnsList, prefixes, it -> {
        }, responseConsumer);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T, U extends List<T>> U callUsingSysIdPaging(GetRestApiRequest request, Class<U> responseClass, FindSncObjectCallback callback, UnmarshallerData unmarshallerData, SysColumnsList sysColumnsList, List<String> prefixes) {
        // A null responseConsumer makes the loop use the list-returning call, so list::addAll
        // gathers every page into one list.
        U list = ReflectionUtils.newInstance(responseClass);
        callUsingSysIdPaging(request, responseClass, callback, unmarshallerData, sysColumnsList, prefixes, list::addAll, null);
        return list;
    }

    /**
     * Keyset paging that mutates the request's limit and sysparm query. Each round starts again
     * from the caller's original query, so conditions from earlier rounds never pile up. from and
     * to only feed callback.setBatch, and the query itself uses no offset.
     */
    public <T, U extends List<T>> void callUsingSysIdPaging(GetRestApiRequest request, Class<U> responseClass, FindSncObjectCallback callback, UnmarshallerData unmarshallerData, SysColumnsList sysColumnsList, List<String> prefixes, Consumer<U> batchProcessor, Consumer<U> responseConsumer) {
        String originalSysparmQuery = request.getSysparmQuery();

        // This limit also fixes the step used for from and to in all rounds.
        if (request.getLimit() == null) {
            request.setLimit(recordBatchSize.metaDataRecordBatchSize());
        }

        callback.setBeforeBatchingStarts();
        // Starts non-null with one slot per sys id column, so the first round also passes through
        // LastSysIdQueryBuilder.
        LastSysIds lastSysIds = LastSysIds.create(sysColumnsList.size());
        int from = 0;
        int to = request.getLimit();

        int batchNumber = 1;
        // The loop ends once lastSysIds is null or holds only null or empty strings.
        do {
            QueryProvider queryProvider = new QueryProvider(new SncEncodedQuery(originalSysparmQuery), sncDateHelper);
            queryProvider.appendOrderBy(sysColumnsList.getSysIdColumnNames());

            SncEncodedQuery sysparmQuery = queryProvider.get();

            if (lastSysIds != null) {
                sysparmQuery = LastSysIdQueryBuilder.get().build(sysparmQuery, lastSysIds, sysColumnsList.getSysIdColumns(), prefixes);
            }

            if (!sysparmQuery.isEmpty()) {
                request.setSysparmQuery(sysparmQuery.getRawQuery());
            }

            // With a limit of 500, the rounds report (1, 0, 500), (2, 500, 1000), (3, 1000, 1500)
            // and so on.
            callback.setBatch(batchNumber, from, to);

            if (responseConsumer != null) {
                lastSysIds = call(request, responseClass, unmarshallerData, responseConsumer);
            } else {
                U batchList = call(request, responseClass, unmarshallerData);
                // The size is taken before the trim, so the check below can tell a batch emptied
                // by the trim from one that came back empty.
                int originalBatchListSize = batchList != null ? batchList.size() : 0;

                if (batchList != null) {
                    // Trailing rows without sys ids are removed before the batch is handed on and
                    // before lastSysIds are read from it.
                    removeTrailingEmptyLastSysIds(batchList, sysColumnsList);

                    batchProcessor.accept(batchList);

                    lastSysIds = LastSysIdAwareHelper.getLastSysIdsFromList(batchList, sysColumnsList.getSysIdColumns());
                }
                // A batch that had rows but lost all of them to the trim leaves nothing to
                // continue from, so paging stops with this error.
                if (originalBatchListSize > 0 && batchList.isEmpty()) {
                    throw new LordeTiaException("The whole batch returned only rows with empty SysIds. That means, you don't have permissions to read them. LordeTia cannot continue downloading...");
                }
            }

            batchNumber++;
            from += request.getLimit();
            to += request.getLimit();
        } while (lastSysIds != null && !lastSysIds.containsOnlyNullOrEmptyString());
    }

    /**
     * Gives CollectionUtils.removeTrailing a predicate on the row index; it is true when that
     * row's sys id columns yield null or only null or empty strings. batchList is changed in
     * place.
     */
    private <T, U extends List<T>> void removeTrailingEmptyLastSysIds(U batchList, SysColumnsList sysColumnsList) {
        CollectionUtils.removeTrailing(batchList, idx -> {
            LastSysIds lastSysIds = LastSysIdAwareHelper.getSysIdsFromList(batchList, idx, sysColumnsList.getSysIdColumns());
            return lastSysIds == null || lastSysIds.containsOnlyNullOrEmptyString();
        });
    }

    /**
     * All four callWsUsingPaging overloads take a SOAP GetRecordsRequest and throw
     * LordeTiaException in this REST implementation.
     */
    @Override
    public <T, U extends Collection<T>> U callWsUsingPaging(GetRecordsRequest request, Class<U> responseClass, UnmarshallerData unmarshallerData) {
        throw new LordeTiaException("Not supported by REST API.");
    }

    @Override
    public <T, U extends Collection<T>> U callWsUsingPaging(GetRecordsRequest request, Class<U> responseClass) {
        throw new LordeTiaException("Not supported by REST API.");
    }

    @Override
    public <T, U extends Collection<T>> U callWsUsingPaging(GetRecordsRequest request, Class<U> responseClass, FindSncObjectCallback callback) {
        throw new LordeTiaException("Not supported by REST API.");
    }

    @Override
    public <T, U extends Collection<T>> U callWsUsingPaging(GetRecordsRequest request, Class<U> responseClass, FindSncObjectCallback callback, UnmarshallerData unmarshallerData) {
        throw new LordeTiaException("Not supported by REST API.");
    }

    public void setSncConnector(SncConnector sncConnector) {
        this.sncConnector = sncConnector;
    }
}
