/*
 * Sends SOAP requests. doGetResponse casts the request to SoapApiRequest and picks an API type. It
 * then gives ApiAgnosticWebServiceConnector the SncSoapUrl builder and a send function backed by
 * LordeTiaWebServiceTemplate. A WebServiceConnectionException from that path goes to the
 * ProblemResolver of the RequestContext, along with the request, types, unmarshaller data, context
 * and consumer. The resolver's result is returned in place of the response. The
 * three-argument-plus-resolver overload creates a fresh RequestContext around the given resolver
 * and uses the response class as the batch class.
 */
package com.lordeTia.ws.impl.soap;

import com.lordeTia.dto.snc.RecordList;
import com.lordeTia.ws.ServiceNowConfig;
import com.lordeTia.ws.connection.ProblemResolver;
import com.lordeTia.ws.connection.RequestContext;
import com.lordeTia.ws.connection.SncConnector;
import com.lordeTia.ws.connection.SncUrl;
import com.lordeTia.ws.connection.exception.WebServiceConnectionException;
import com.lordeTia.ws.impl.ApiAgnosticWebServiceConnector;
import com.lordeTia.ws.impl.ApiType;
import com.lordeTia.ws.requests.AbstractRequest;
import com.lordeTia.ws.requests.soap.SoapApiRequest;
import com.lordeTia.ws.unmarshaller.data.UnmarshallerData;

import java.util.function.Consumer;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SncWebServiceConnector implements SncConnector {

    @Autowired
    private SncUrl<SoapApiRequest> sncSoapUrl;

    @Autowired
    private ApiAgnosticWebServiceConnector apiAgnosticWebServiceConnector;

    @Autowired
    private LordeTiaWebServiceTemplate webServiceTemplate;

    @Autowired
    private ServiceNowConfig serviceNowConfig;

    @Override
    public <T, U> T getResponseFor(AbstractRequest request, Class<T> classType,
            Class<U> batchClass, UnmarshallerData unmarshallerData, Consumer<U> responseConsumer) {
        return null;
    }

    @Override
    public <T, U> T getResponseFor(AbstractRequest request, Class<T> classType,
            Class<U> batchClass, UnmarshallerData unmarshallerData,
            RequestContext requestContext, Consumer<U> responseConsumer) {
        // Only WebServiceConnectionException is handed to the resolver. Any other exception
        // propagates to the caller unchanged.
        try {
            return doGetResponse(request, classType, batchClass, unmarshallerData);
        } catch (WebServiceConnectionException e) {
            return requestContext.getProblemResolver().resolve(e, request, classType, batchClass,
                    unmarshallerData, requestContext, responseConsumer);
        }
    }

    @Override
    public <T> T getResponseFor(AbstractRequest request, Class<T> classType,
            UnmarshallerData unmarshallerData, ProblemResolver problemResolver) {
        // The context is bound to this connector and to the given resolver. The batch class equals
        // the response class, and the consumer ignores whatever it receives.
        RequestContext requestContext = new RequestContext(this, problemResolver, 1, 0);
        return getResponseFor(request, classType, classType, unmarshallerData, requestContext, it -> {});
    }

    private <T, U> T doGetResponse(AbstractRequest request, final Class<T> classType,
            Class<U> batchClass, UnmarshallerData unmarshallerData) throws WebServiceConnectionException {

        // A request that is not a SoapApiRequest fails here with ClassCastException.
        SoapApiRequest soapApiRequest = (SoapApiRequest) request;
        // PERFORMANCE is chosen only when it is configured and the response type is exactly
        // RecordList. A subclass such as StringRecordList, or any other response type, gets REST.
        ApiType apiType = (serviceNowConfig.getApi() == ApiType.PERFORMANCE
                && RecordList.class.equals(classType)) ? ApiType.PERFORMANCE : ApiType.REST;

        return apiAgnosticWebServiceConnector.execute(sncSoapUrl, soapApiRequest,
                (uri, req) -> webServiceTemplate.marshalSendAndReceive(uri,
                    req, null, classType, unmarshallerData),
                apiType, batchClass);
    }

    /**
     * Replaces the autowired template, so whatever is set here is used for every later send.
     */
    public void setWebServiceTemplate(LordeTiaWebServiceTemplate webServiceTemplate) {
        this.webServiceTemplate = webServiceTemplate;
    }
}
