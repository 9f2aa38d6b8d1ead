/*
 * Downloads one attachment with RestTemplate, streaming the body into a temp file through
 * AttachmentResponseExtractor. A PostRestApiRequest is sent as POST with a multi-value form body;
 * any other request is sent as GET. For the PERFORMANCE API, the extra attachment parameters go
 * into the POST body or into the GET query string, so each request carries them once. A 404
 * anywhere in the exception chain is logged and turned into an empty list.
 */
package com.lordeTia.ws.impl.rest.attachment;

import com.lordeTia.dto.snc.AttachmentRecordList;
import com.lordeTia.service.logging.TaskLogger;
import com.lordeTia.service.mirror.attachment.AttachmentTmpDirectory;
import com.lordeTia.util.lang.ExceptionUtils;
import com.lordeTia.ws.ServiceNowConfig;
import com.lordeTia.ws.impl.ApiType;
import com.lordeTia.ws.impl.rest.PerformanceApiParams;
import com.lordeTia.ws.requests.rest.PostRestApiRequest;
import com.lordeTia.ws.requests.rest.RestApiRequest;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Component;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RequestCallback;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

@Component
public class AttachmentConnector  {

    private final AttachmentTmpDirectory attachmentTmpDirectory;
    private final PerformanceApiParams performanceApiParams;
    private final ServiceNowConfig serviceNowConfig;
    private final RestTemplate restTemplate;
    private final TaskLogger taskLogger;

    public AttachmentConnector(AttachmentTmpDirectory attachmentTmpDirectory, PerformanceApiParams performanceApiParams, ServiceNowConfig serviceNowConfig, RestTemplate restTemplate, TaskLogger taskLogger) {
        this.attachmentTmpDirectory = attachmentTmpDirectory;
        this.performanceApiParams = performanceApiParams;
        this.serviceNowConfig = serviceNowConfig;
        this.restTemplate = restTemplate;
        this.taskLogger = taskLogger;
    }

    /**
     * responseConsumer must be non-null; it receives the list only on success, not on the 404
     * path.
     */
    public AttachmentRecordList call(String url, RestApiRequest request, HttpHeaders headers, Consumer<AttachmentRecordList> responseConsumer, String attachmentSysId) {
        AttachmentResponseExtractor responseExtractor = new AttachmentResponseExtractor(attachmentTmpDirectory, attachmentSysId);
        HttpMethod httpMethod = HttpMethod.GET;
        // This stays null for GET, so execute sends no entity and headers reach the server only in
        // the POST branch.
        RequestCallback requestCallback = null;

        if (request instanceof PostRestApiRequest postRequest) {
            httpMethod = HttpMethod.POST;

            // This adds the performance parameters to the request's own data map, so the caller's
            // request object is changed.
            if (serviceNowConfig.getApi() == ApiType.PERFORMANCE) {
                postRequest.getDataToInsert().putAll(performanceApiParams.getPerformanceApiAttachments());
            }

            HttpEntity<Map<String, List<String>>> httpEntityReq = new HttpEntity<>(postRequest.getDataToInsertAsMultiValueMap(), headers);
            requestCallback = restTemplate.httpEntityCallback(httpEntityReq, AttachmentRecordList.class);
        }

        try {
            AttachmentRecordList attachments = restTemplate.execute(prepareURI(url, request), httpMethod, requestCallback, responseExtractor);
            responseConsumer.accept(attachments);

            return attachments;
        } catch (Exception e) {
            // The whole cause chain is searched, so a NotFound wrapped by another exception is
            // also treated as a missing attachment.
            if (ExceptionUtils.containsExceptionOfType(e, HttpClientErrorException.NotFound.class)) {
                // Entry not found => just log it and return an empty list; any other exception is rethrown.
                taskLogger.logWarning("Attachment not found or access is restricted (ACLs or encryption): {}", attachmentSysId, getClass());
                return new AttachmentRecordList();
            }

            throw e;
        }
    }

    /**
     * The PERFORMANCE parameters are added as query parameters only for non-POST requests, because
     * POST already carries them in its body.
     */
    private URI prepareURI(String url, RestApiRequest request) {
        UriComponentsBuilder urlBuilder = UriComponentsBuilder.fromUriString(url);

        if (!(request instanceof PostRestApiRequest) && serviceNowConfig.getApi() == ApiType.PERFORMANCE) {
            performanceApiParams.getPerformanceApiAttachments().forEach((key, value) -> urlBuilder.queryParam(key, value));
        }

        return URI.create(urlBuilder.toUriString());
    }
}
