package com.lordeTia.ws.impl.rest.url;

import com.lordeTia.dto.snc.AggregateResponse;
import com.lordeTia.dto.snc.RecordList;
import com.lordeTia.dto.snc.StringRecordList;
import com.lordeTia.util.context.ServiceNowUrlProvider;
import com.lordeTia.ws.SncReferenceFieldType;
import com.lordeTia.ws.connection.SncUrl;
import com.lordeTia.ws.impl.ApiType;
import com.lordeTia.ws.impl.rest.ClassicRestApiConfig;
import com.lordeTia.ws.impl.rest.CustomRestApiParams;
import com.lordeTia.ws.impl.rest.PerformanceApiConfig;
import com.lordeTia.ws.impl.rest.RestApiUrlConfig;
import com.lordeTia.ws.requests.rest.AggregateRestApiRequest;
import com.lordeTia.ws.requests.rest.DeleteRestApiRequest;
import com.lordeTia.ws.requests.rest.GetRestApiRequest;
import com.lordeTia.ws.requests.rest.PostRestApiRequest;
import com.lordeTia.ws.requests.rest.RestApiRequest;
import com.lordeTia.ws.requests.rest.UpdateRestApiRequest;
import com.lordeTia.ws.requests.rest.attachment.AttachmentRestApiRequest;
import com.lordeTia.ws.requests.rest.attachment.GetAttachmentBatchRequest;
import com.lordeTia.ws.requests.rest.attachment.GetAttachmentRestApiRequest;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.stereotype.Component;
import org.springframework.web.util.UriUtils;

/**
 * Builds the ServiceNow REST URLs and decides which API serves a request.
 * <p>
 * Classic REST API ({@code serviceNow.rest.api}, default {@code /api/now}, optional
 * {@code serviceNow.rest.version}): {@code <prefix>[/<version>]/table/<table>[/<sys_id>]} for
 * record reads, inserts, updates and deletes, {@code <prefix>[/<version>]/stats/<table>} for
 * aggregates and {@code <prefix>[/<version>]/attachment/<sys_id>/file} for attachment content.
 * <p>
 * Performance API ({@code serviceNow.rest.performanceApi.urlPrefix}, {@code .version}, {@code .name}):
 * {@code <urlPrefix>[/<version>]/<name>/} followed by {@code table/<table>}, {@code stats/<table>},
 * {@code attachment/<sys_id>} or {@code attachments}. Its requests are POSTs whose parameters travel
 * in the body, so those URLs carry only the request's own extra parameters.
 * <p>
 * A GET, aggregate or update carries its sysparm_* parameters in the query string, followed by the
 * request's extra parameters (read replica, count type, ...) and the configured
 * {@code serviceNow.rest.api.customParams}.
 */
@Component
public class ServiceNowRestApiUtils implements SncUrl<RestApiRequest> {

    static final String DEFAULT_REST_API_PREFIX = "/api/now";

    private final ServiceNowUrlProvider serviceNowUrlProvider;
    private final ClassicRestApiConfig classicRestApiConfig;
    private final PerformanceApiConfig performanceApiConfig;
    private final CustomRestApiParams customRestApiParams;

    public ServiceNowRestApiUtils(ServiceNowUrlProvider serviceNowUrlProvider, ClassicRestApiConfig classicRestApiConfig,
                                  PerformanceApiConfig performanceApiConfig, CustomRestApiParams customRestApiParams) {
        this.serviceNowUrlProvider = serviceNowUrlProvider;
        this.classicRestApiConfig = classicRestApiConfig;
        this.performanceApiConfig = performanceApiConfig;
        this.customRestApiParams = customRestApiParams;
    }

    @Override
    public String createAbsolute(RestApiRequest request, ApiType apiType, Class<?> classType) {
        return stripTrailingSlash(serviceNowUrlProvider.getValue()) + createRelative(request, apiType, classType);
    }

    @Override
    public String createRelative(RestApiRequest request, ApiType apiType, Class<?> classType) {
        StringBuilder url = new StringBuilder(apiType == ApiType.PERFORMANCE ? performanceApiPath(request) : restApiPath(request));

        Map<String, String> params = new LinkedHashMap<>();
        // A performance API POST sends its sysparm_* parameters in the body.
        if (!(apiType == ApiType.PERFORMANCE && request instanceof PostRestApiRequest)) {
            params.putAll(sysparmParams(request));
        }
        params.putAll(request.getParams());
        params.putAll(customRestApiParams.asMap());

        char separator = '?';
        for (Map.Entry<String, String> param : params.entrySet()) {
            url.append(separator).append(encode(param.getKey())).append('=').append(encode(param.getValue()));
            separator = '&';
        }
        return url.toString();
    }

    /**
     * The sysparm_* parameters a request holds, in the form the table and stats APIs read them.
     * Unset values are left out. A performance API POST sends the same map as its body.
     */
    public Map<String, String> sysparmParams(RestApiRequest request) {
        Map<String, String> params = new LinkedHashMap<>();
        if (request instanceof GetRestApiRequest get) {
            putIfHasText(params, "sysparm_query", get.getSysparmQuery());
            putCsv(params, "sysparm_fields", get.getSysparmFields());
            putIfNotNull(params, "sysparm_limit", get.getLimit());
            putIfNotNull(params, "sysparm_offset", get.getOffset());
            params.put("sysparm_display_value", displayValue(get.getReferenceFieldType()));
            params.put("sysparm_exclude_reference_link", String.valueOf(get.getSysparmExcludeReferenceLink()));
            params.put("sysparm_suppress_pagination_header", String.valueOf(get.getSysparmSuppressPaginationHeader()));
            putIfHasText(params, "sysparm_view", get.getSysparmView());
        } else if (request instanceof AggregateRestApiRequest aggregate) {
            putIfHasText(params, "sysparm_query", aggregate.getSysparmQuery());
            if (aggregate.getSysparmCount()) {
                params.put("sysparm_count", "true");
            }
            putCsv(params, "sysparm_avg_fields", aggregate.getSysparmAvgFields());
            putCsv(params, "sysparm_min_fields", aggregate.getSysparmMinFields());
            putCsv(params, "sysparm_max_fields", aggregate.getSysparmMaxFields());
            putCsv(params, "sysparm_sum_fields", aggregate.getSysparmSumFields());
            putIfHasText(params, "sysparm_group_by", aggregate.getSysparmGroupBy());
            putIfHasText(params, "sysparm_order_by", aggregate.getSysparmOrderBy());
            putIfHasText(params, "sysparm_having", aggregate.getSysparmHaving());
        } else if (request instanceof PostRestApiRequest post) {
            putCsv(params, "sysparm_fields", post.getSysparmFields());
            params.put("sysparm_input_display_value", String.valueOf(post.isSysparmInputDisplayValue()));
            params.put("sysparm_suppress_auto_sys_field", String.valueOf(post.isSysparmSuppressAutoSysField()));
            params.put("sysparm_exclude_reference_link", String.valueOf(post.getSysparmExcludeReferenceLink()));
        } else if (request instanceof UpdateRestApiRequest update) {
            putCsv(params, "sysparm_fields", update.getSysparmFields());
            params.put("sysparm_exclude_reference_link", String.valueOf(update.getSysparmExcludeReferenceLink()));
        }
        return params;
    }

    /**
     * The API that serves the request: the performance API when it is configured and supports the
     * request, the classic REST API otherwise.
     */
    public <T> ApiType apiType(ApiType configuredApi, RestApiRequest request, Class<T> classType) {
        return supportsPerformanceApi(configuredApi, request, classType) ? ApiType.PERFORMANCE : ApiType.REST;
    }

    /**
     * True with the performance API configured for record reads and aggregates of supported tables,
     * and for attachments, also when the request is the POST that carries such a request. Inserts,
     * updates and deletes always go to the table API.
     */
    public <U> boolean supportsPerformanceApi(ApiType configuredApi, RestApiRequest request, Class<U> batchClass) {
        if (configuredApi != ApiType.PERFORMANCE) {
            return false;
        }
        RestApiRequest served = request.getOriginalRequest() != null ? request.getOriginalRequest() : request;
        if (served instanceof AttachmentRestApiRequest) {
            return true;
        }
        if (served instanceof GetRestApiRequest || served instanceof AggregateRestApiRequest) {
            return supportsPerformanceApi(served.getRequestObjectName());
        }
        return false;
    }

    /**
     * The performance API reads a table record by record and pages by sys_id, so it serves every
     * table with stored records. Remote tables ({@code v_*}, e.g. v_db_index) are computed on each
     * call and are read through the table API.
     */
    public boolean supportsPerformanceApi(String tableName) {
        return tableName != null && !tableName.isEmpty() && !tableName.startsWith("v_");
    }

    /**
     * True when the performance API streams the response: streaming is enabled, the request goes to
     * the performance API and the response is a plain record list, a string record list or an
     * aggregate.
     */
    public <T> boolean supportsStreaming(ApiType configuredApi, RestApiRequest request, Class<T> classType) {
        return performanceApiConfig.streamingEnabled()
                && supportsPerformanceApi(configuredApi, request, classType)
                && (RecordList.class.equals(classType) || StringRecordList.class.equals(classType) || AggregateResponse.class.equals(classType));
    }

    private String restApiPath(RestApiRequest request) {
        StringBuilder path = basePath(classicRestApiConfig, DEFAULT_REST_API_PREFIX);
        if (request instanceof GetAttachmentRestApiRequest attachment) {
            path.append("/attachment/").append(encodePath(attachment.getSysId())).append("/file");
        } else if (request instanceof AggregateRestApiRequest) {
            path.append("/stats/").append(encodePath(request.getRequestObjectName()));
        } else {
            path.append("/table/").append(encodePath(request.getRequestObjectName()));
            String sysId = request instanceof UpdateRestApiRequest update ? update.getSysId()
                    : request instanceof DeleteRestApiRequest delete ? delete.getSysId() : null;
            if (sysId != null) {
                path.append('/').append(encodePath(sysId));
            }
        }
        return path.toString();
    }

    private String performanceApiPath(RestApiRequest request) {
        StringBuilder path = basePath(performanceApiConfig, "");
        appendSegment(path, performanceApiConfig.nameFragment());
        RestApiRequest served = request.getOriginalRequest() != null ? request.getOriginalRequest() : request;
        if (served instanceof GetAttachmentRestApiRequest attachment) {
            path.append("/attachment/").append(encodePath(attachment.getSysId()));
        } else if (served instanceof GetAttachmentBatchRequest) {
            path.append("/attachments");
        } else if (served instanceof AggregateRestApiRequest) {
            path.append("/stats/").append(encodePath(served.getRequestObjectName()));
        } else {
            path.append("/table/").append(encodePath(served.getRequestObjectName()));
        }
        return path.toString();
    }

    private static StringBuilder basePath(RestApiUrlConfig config, String defaultPrefix) {
        String prefix = config.urlPrefix() == null || config.urlPrefix().isBlank() ? defaultPrefix : config.urlPrefix().trim();
        StringBuilder path = new StringBuilder();
        appendSegment(path, prefix);
        appendSegment(path, config.version());
        return path;
    }

    private static void appendSegment(StringBuilder path, String segment) {
        if (segment == null || segment.isBlank()) {
            return;
        }
        String trimmed = stripTrailingSlash(segment.trim());
        if (!trimmed.startsWith("/")) {
            path.append('/');
        }
        path.append(trimmed);
    }

    private static String stripTrailingSlash(String value) {
        String result = value;
        while (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    private static String displayValue(SncReferenceFieldType referenceFieldType) {
        if (referenceFieldType == SncReferenceFieldType.DISPLAY_VALUES) {
            return "true";
        }
        return referenceFieldType == SncReferenceFieldType.BOTH ? "all" : "false";
    }

    private static void putIfHasText(Map<String, String> params, String name, String value) {
        if (value != null && !value.isEmpty()) {
            params.put(name, value);
        }
    }

    private static void putIfNotNull(Map<String, String> params, String name, Object value) {
        if (value != null) {
            params.put(name, value.toString());
        }
    }

    private static void putCsv(Map<String, String> params, String name, Collection<String> values) {
        if (values != null && !values.isEmpty()) {
            params.put(name, String.join(",", values));
        }
    }

    /**
     * Encodes only what a query parameter may not hold, plus the plus sign that the server reads as
     * a space, so commas and colons stay readable.
     */
    private static String encode(String value) {
        return UriUtils.encodeQueryParam(value == null ? "" : value, StandardCharsets.UTF_8).replace("+", "%2B");
    }

    private static String encodePath(String segment) {
        return UriUtils.encodePathSegment(segment, StandardCharsets.UTF_8);
    }
}
