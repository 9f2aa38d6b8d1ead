/*
 * Declares how requests are sent to ServiceNow and how their responses become Java objects. The
 * plain call overloads take any REQ and a target class, and optionally UnmarshallerData. The
 * Consumer variant returns LastSysIds instead of the mapped object. The callUsingSysIdPaging
 * overloads accept only GET_REQUEST and produce a List subtype. Their argument lists run from just
 * the request and class up to a callback, UnmarshallerData, a SysColumnsList and a list of
 * prefixes. The widest one hands its results to a Consumer and returns nothing. The deprecated
 * callWsUsingPaging overloads take the SOAP GetRecordsRequest and return any Collection subtype.
 */
package com.lordeTia.ws;

import com.lordeTia.service.mirror.SysColumnsList;
import com.lordeTia.service.mirror.tasks.LastSysIds;
import com.lordeTia.ws.requests.AbstractRequest;
import com.lordeTia.ws.requests.soap.GetRecordsRequest;
import com.lordeTia.ws.unmarshaller.data.UnmarshallerData;

import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;

/**
 * Because GET_REQUEST must extend REQ, any request accepted by the paging methods can also be
 * passed to call.
 */
public interface ServiceNowApiTemplate<REQ extends AbstractRequest, GET_REQUEST extends REQ> {

    <T> T call(REQ request, Class<T> clazz, UnmarshallerData data);

    <T> T call(REQ request, Class<T> clazz);

    <U> LastSysIds call(REQ request,  Class<U> clazz, UnmarshallerData data, Consumer<U> consumer);

    <T, U extends List<T>> U callUsingSysIdPaging(GET_REQUEST request, Class<U> clazz, UnmarshallerData data);
    <T, U extends List<T>> U callUsingSysIdPaging(GET_REQUEST request, Class<U> clazz);
    <T, U extends List<T>> U callUsingSysIdPaging(GET_REQUEST request, Class<U> clazz, FindSncObjectCallback callback);
    <T, U extends List<T>> U callUsingSysIdPaging(GET_REQUEST request, Class<U> clazz, FindSncObjectCallback callback, UnmarshallerData data);
    <T, U extends List<T>> U callUsingSysIdPaging(GET_REQUEST request,
                                                         Class<U> clazz,
                                                         FindSncObjectCallback callback,
                                                         UnmarshallerData data,
                                                         SysColumnsList sysColumns,
                                                         List<String> prefixes);

    <T, U extends List<T>> void callUsingSysIdPaging(GET_REQUEST request,
                                                                     Class<U> clazz,
                                                                     FindSncObjectCallback callback,
                                                                     UnmarshallerData data,
                                                                     SysColumnsList sysColumns,
                                                                     List<String> prefixes,
                                                                     Consumer<U> consumer);

    /**
     * @deprecated ServiceNow SOAP API
     */
    @Deprecated
    <T, U extends Collection<T>> U callWsUsingPaging(GetRecordsRequest request, Class<U> clazz, UnmarshallerData data);

    /**
     * @deprecated ServiceNow SOAP API
     */
    @Deprecated
    <T, U extends Collection<T>> U callWsUsingPaging(GetRecordsRequest request, Class<U> clazz);

    /**
     * @deprecated ServiceNow SOAP API
     */
    @Deprecated
    <T, U extends Collection<T>> U callWsUsingPaging(GetRecordsRequest request, Class<U> clazz, FindSncObjectCallback callback);

    /**
     * @deprecated ServiceNow SOAP API
     */
    @Deprecated
    <T, U extends Collection<T>> U callWsUsingPaging(GetRecordsRequest request, Class<U> clazz, FindSncObjectCallback callback, UnmarshallerData data);
}
