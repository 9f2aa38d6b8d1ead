package com.lordeTia.ws.impl.soap;

import com.lordeTia.dto.snc.LastSysIdAwareHelper;
import com.lordeTia.service.LordeTiaException;
import com.lordeTia.service.mirror.SysColumnsList;
import com.lordeTia.service.mirror.dataProvider.LastSysIdQueryBuilder;
import com.lordeTia.service.mirror.dataProvider.query.QueryProvider;
import com.lordeTia.service.mirror.tasks.LastSysIds;
import com.lordeTia.util.SncDateHelper;
import com.lordeTia.util.StringUtilsExtension;
import com.lordeTia.util.collections.CollectionUtils;
import com.lordeTia.util.reflection.ReflectionUtils;
import com.lordeTia.ws.FindSncObjectCallback;
import com.lordeTia.ws.ServiceNowApiTemplate;
import com.lordeTia.ws.connection.ProblemResolver;
import com.lordeTia.ws.connection.SncConnector;
import com.lordeTia.ws.requests.AbstractRequest;
import com.lordeTia.ws.requests.SncEncodedQuery;
import com.lordeTia.ws.requests.soap.GetRecordsRequest;
import com.lordeTia.ws.unmarshaller.data.UnmarshallerData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;

/**
 * SOAP implementation of the API template. The consumer-based Performance API variants always
 * throw.
 */
public class LordeTiaSoapTemplate implements ServiceNowApiTemplate<AbstractRequest, GetRecordsRequest> {

  @Value("${serviceNow.number.of.records}")
  protected int countOfRecords;

  @Autowired
  private SncConnector sncWebServiceConnector;

  @Qualifier("rethrowProblemResolver")
  @Autowired
  private ProblemResolver problemResolver;

  @Autowired
  private SncDateHelper sncDateHelper;

  @Override
  public <T> T call(AbstractRequest request, Class<T> classType, UnmarshallerData unmarshallerData) {
    return sncWebServiceConnector
        .getResponseFor(request, classType, unmarshallerData, problemResolver);
  }

  @Override
  public <T> T call(AbstractRequest request, Class<T> classType) {
    return call(request, classType, null);
  }

  @Override
  public <U> LastSysIds call(AbstractRequest request, Class<U> batchClass, UnmarshallerData unmarshallerData, Consumer<U> responseConsumer) {
    throw new LordeTiaException("SOAP API does not support Performance API.");
  }

  @Override
  public <T, U extends List<T>> U callUsingSysIdPaging(GetRecordsRequest request, Class<U> responseClass, UnmarshallerData unmarshallerData) {
    return callUsingSysIdPaging(request, responseClass, new FindSncObjectCallback(), unmarshallerData);
  }

  @Override
  public <T, U extends List<T>> U callUsingSysIdPaging(GetRecordsRequest request, Class<U> responseClass) {
    return callUsingSysIdPaging(request, responseClass, new FindSncObjectCallback());
  }

  @Override
  public <T, U extends List<T>> U callUsingSysIdPaging(GetRecordsRequest request, Class<U> responseClass, FindSncObjectCallback callback) {
    return callUsingSysIdPaging(request, responseClass, callback, null);
  }

  @Override
  public <T, U extends List<T>> U callUsingSysIdPaging(GetRecordsRequest request, Class<U> responseClass, FindSncObjectCallback callback, UnmarshallerData unmarshallerData) {
    return callUsingSysIdPaging(request, responseClass, callback, unmarshallerData,
        SysColumnsList.getDefaultList(), new ArrayList<>());
  }

  @Override
  public <T, U extends List<T>> U callUsingSysIdPaging(GetRecordsRequest request, Class<U> responseClass, FindSncObjectCallback callback, UnmarshallerData unmarshallerData, SysColumnsList sysColumnsList, List<String> primaryKeyPrefixes) {
    // Captured once; every batch rebuilds its query from this base, so sys_id conditions from
    // earlier batches never pile up. A request without a query starts from an empty string.
    String originalSysparmQuery = "";
    if (request.getQuery() != null) {
      originalSysparmQuery = request.getQuery().getRawQuery();
    }
    U list = ReflectionUtils.newInstance(responseClass);

    // A limit set by the caller is kept. Otherwise the configured record count is written back
    // into the request.
    if (request.getLimit() == null) {
      request.setLimit(countOfRecords);
    }

    callback.setBeforeBatchingStarts();
    // Sized to the number of sys_id columns, then replaced by the ids taken from each returned
    // batch.
    LastSysIds lastSysIds = LastSysIds.create(sysColumnsList.size());
    // from and to only feed the callback; the paging itself runs on sys_ids. With a limit
    // of 100, batch 1 reports 0 to 100 and batch 2 reports 100 to 200.
    int from = 0;
    int to = request.getLimit();
    int batchNumber = 1;
    U batchList;
    // Stops when a batch is null or empty, or when no last sys_ids can be taken from it.
    do {
      final QueryProvider queryProvider = new QueryProvider(new SncEncodedQuery(originalSysparmQuery), sncDateHelper);

      SncEncodedQuery sysparmQuery = queryProvider.get();

      // Ordering by the sys_id columns keeps "after the last sys_id" conditions consistent from
      // batch to batch.
      request.setOrderBy(StringUtilsExtension.join(sysColumnsList.getSysIdColumnNames(), ","));

      if (lastSysIds != null) {
        sysparmQuery = LastSysIdQueryBuilder.get().build(sysparmQuery, lastSysIds, sysColumnsList.getSysIdColumns(), primaryKeyPrefixes);
      }
      //If the query is empty, we won't set it
      if (!sysparmQuery.isEmpty()) {
          request.setQuery(sysparmQuery);
      }

      callback.setBatch(batchNumber, from, to);

      batchList = call(request, responseClass, unmarshallerData);
      // Size taken before trimming, so the check below can tell a server that returned nothing
      // from a batch made only of rows with empty ids.
      final int originalBatchListSize = (batchList != null) ? batchList.size() : 0;

      if (batchList != null) {
        // Trimming comes before taking the last ids, so the next batch continues from a row that
        // has real ids.
        removeTrailingEmptyLastSysIds(batchList, sysColumnsList);
        list.addAll(batchList);
        lastSysIds = LastSysIdAwareHelper.getLastSysIdsFromList(batchList, sysColumnsList.getSysIdColumns());
      }

      if ((originalBatchListSize > 0) && batchList.isEmpty()) {
        // If the batch returned some items, that will be after the removal an empty list.
        // It means, that LordeTia doesn't have permissions to read these items. Furthermore, we won't be able to continue
        // downloading from such vicious dataset...
        throw new LordeTiaException("The whole batch returned only rows with empty SysIds."
            + " That means, you don't have permissions to read them. LordeTia cannot continue downloading...");
      }

      batchNumber++;
      from += request.getLimit();
      to += request.getLimit();
    } while (batchList != null && !batchList.isEmpty() && lastSysIds != null);
    return list;
  }

  @Override
  public <T, U extends List<T>> void callUsingSysIdPaging(GetRecordsRequest request, Class<U> responseClass, FindSncObjectCallback callback, UnmarshallerData unmarshallerData, SysColumnsList sysColumnsList, List<String> primaryKeyPrefixes, Consumer<U> responseConsumer) {
    throw new LordeTiaException("SOAP API does not support Performance API.");
  }

  /**
   * A row counts as empty when its ids are null or hold only null or empty strings. Only such rows
   * at the end are removed.
   */
  private <T, U extends List<T>> void removeTrailingEmptyLastSysIds(U batchList, SysColumnsList sysColumnsList) {
    //If some objects in between are having LastSysIDs, we'll consider them good and return them
    //If objects at the end of the list are having "" or null, we'll remove them

    //We'll remove LastSysIDs equal to either null or empty string
    CollectionUtils.removeTrailing(batchList, idx -> {
      final LastSysIds lastSysIds = LastSysIdAwareHelper.getSysIdsFromList(batchList, idx, sysColumnsList.getSysIdColumns());
      return (lastSysIds==null || lastSysIds.containsOnlyNullOrEmptyString());
    });
  }

  @Override
  public <T, U extends Collection<T>> U callWsUsingPaging(GetRecordsRequest request, Class<U> responseClass, UnmarshallerData unmarshallerData) {
    return callWsUsingPaging(request, responseClass, new FindSncObjectCallback(), unmarshallerData);
  }

  @Override
  public <T, U extends Collection<T>> U callWsUsingPaging(GetRecordsRequest request, Class<U> responseClass) {
    return callWsUsingPaging(request, responseClass, new FindSncObjectCallback());
  }

  @Override
  public <T, U extends Collection<T>> U callWsUsingPaging(GetRecordsRequest request, Class<U> responseClass, FindSncObjectCallback callback) {
    return callWsUsingPaging(request, responseClass, callback, null);
  }

  /**
   * Fetch data from SNC with a batching mechanism based on firstRow and lastRow, both shifted by
   * the configured number of records for each next batch.
   *
   * @param request         request DTO
   * @param responseClass   class, which should be returned
   * @param callback        callback notified before batching and for each batch.
   * @param unmarshallerData special data for unmarshaller for some edge cases. Use 'null' if not
   *                        needed.
   * @return List of returned objects. If an exception is thrown during fetching, it is
   * propagated onwards.
   */
  @Override
  public <T, U extends Collection<T>> U callWsUsingPaging(GetRecordsRequest request, Class<U> responseClass, FindSncObjectCallback callback, UnmarshallerData unmarshallerData) {
    // Unlike sys_id paging, the window size is always countOfRecords and any limit on the request
    // is ignored. With 250, the windows are 0 to 250, then 250 to 500.
    U list = ReflectionUtils.newInstance(responseClass);
    int batchNumber = 1;
    // Any first or last row set by the caller is overwritten.
    request.setFirstRow(0);
    request.setLastRow(countOfRecords);
    callback.setBeforeBatchingStarts();
    U batchList;
    do {
      callback.setBatch(batchNumber, request.getFirstRow(), request.getLastRow());
      batchList = sendRequestAndReceiveResponseFromWebservice(request, responseClass, unmarshallerData);
      if (batchList != null) {
        list.addAll(batchList);
        request.setFirstRow(request.getFirstRow() + countOfRecords);
        request.setLastRow(request.getLastRow() + countOfRecords);
      }
      batchNumber++;
    } while (batchList != null && !batchList.isEmpty());
    return list;
  }

  private <T> T sendRequestAndReceiveResponseFromWebservice(AbstractRequest request, Class<T> classType, UnmarshallerData unmarshallerData) {
    return sncWebServiceConnector
        .getResponseFor(request, classType, unmarshallerData, problemResolver);
  }


  /**
   * Replaces the injected resolver for every later call made by this template.
   */
  public void setProblemResolver(ProblemResolver problemResolver) {
    this.problemResolver = problemResolver;
  }
}
