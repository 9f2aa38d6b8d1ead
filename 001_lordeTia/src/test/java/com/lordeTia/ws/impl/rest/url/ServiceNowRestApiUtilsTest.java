/*
 * Tests how ServiceNowRestApiUtils turns request objects into absolute URLs. One instance serves
 * every test: a fixed base URL, the classic REST prefix /api/now with version v2, a performance
 * API config, and sysparm_custom=1 as an extra parameter on every URL. Each test builds a request
 * and renders it with createAbsolute. It then splits the URL with withoutQuery and queryParams and
 * compares path and decoded parameters. The last test first sends a read through
 * PerformanceApiRequestAdapter and checks the API type and URL it ends up with.
 */
package com.lordeTia.ws.impl.rest.url;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.ImmutableList;
import com.lordeTia.dto.snc.AggregateResponse;
import com.lordeTia.dto.snc.AttachmentRecordList;
import com.lordeTia.dto.snc.RecordList;
import com.lordeTia.util.context.ServiceNowUrlProvider;
import com.lordeTia.ws.SncReferenceFieldType;
import com.lordeTia.ws.impl.ApiType;
import com.lordeTia.ws.impl.rest.ClassicRestApiConfig;
import com.lordeTia.ws.impl.rest.CustomRestApiParams;
import com.lordeTia.ws.impl.rest.request_adapter.PerformanceApiRequestAdapter;
import com.lordeTia.ws.requests.AbstractRequest;
import com.lordeTia.ws.requests.rest.AggregateRestApiRequest;
import com.lordeTia.ws.requests.rest.GetRestApiRequest;
import com.lordeTia.ws.requests.rest.PostRestApiRequest;
import com.lordeTia.ws.requests.rest.RestApiRequest;
import com.lordeTia.ws.requests.rest.attachment.GetAttachmentRestApiRequest;
import com.lordeTia.ws_impl.PerformanceApiConfigImpl;
import com.lordeTia.ws_impl.ServiceNowConfigImpl;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * The URLs the REST connector sends a table read, an aggregate and an attachment download to, and
 * the performance API form of a read.
 */
class ServiceNowRestApiUtilsTest {

    private final ServiceNowRestApiUtils utils = new ServiceNowRestApiUtils(
            new ServiceNowUrlProvider(null) {
                @Override
                public String getValue() {
                    return "https://instance.example.com/";
                }
            },
            classicConfig("/api/now", "v2"),
            performanceConfig(),
            new CustomRestApiParams("sysparm_custom=1"));

    @Test
    void tableReadUrlCarriesTableQueryFieldsAndLimits() {
        // With BOTH, the URL asks for sysparm_display_value=all and
        // sysparm_exclude_reference_link=true, as asserted below.
        GetRestApiRequest request = new GetRestApiRequest("incident", null, SncReferenceFieldType.BOTH);
        request.setSysparmQuery("active=true^sys_id>abc^ORDERBYsys_id");
        request.setSysparmFields("sys_id", "number");
        request.setLimit(250);
        request.setOffset(500);

        URI url = URI.create(utils.createAbsolute(request, ApiType.REST, RecordList.class));
        Map<String, String> params = queryParams(url);

        // Table reads go to base + prefix + version + /table/ + table name.
        assertEquals("https://instance.example.com/api/now/v2/table/incident", withoutQuery(url));
        assertEquals("active=true^sys_id>abc^ORDERBYsys_id", params.get("sysparm_query"));
        assertEquals("sys_id,number", params.get("sysparm_fields"));
        assertEquals("250", params.get("sysparm_limit"));
        assertEquals("500", params.get("sysparm_offset"));
        assertEquals("all", params.get("sysparm_display_value"));
        assertEquals("true", params.get("sysparm_exclude_reference_link"));
        // The custom parameter is appended to table reads as well as to other requests.
        assertEquals("1", params.get("sysparm_custom"));
    }

    @Test
    void plusInTheQueryReachesServiceNowAsAPlusNotASpace() {
        GetRestApiRequest request = new GetRestApiRequest("incident", null, SncReferenceFieldType.BOTH);
        // In a query string an unescaped + decodes to a space, so "C++" would arrive as "C  ";
        // getting "C++" back through URLDecoder shows it was sent as %2B.
        request.setSysparmQuery("short_descriptionLIKEC++");

        URI url = URI.create(utils.createAbsolute(request, ApiType.REST, RecordList.class));

        assertEquals("short_descriptionLIKEC++", queryParams(url).get("sysparm_query"));
    }

    @Test
    void aggregateUrlCarriesTableQueryCountAndMaxFields() {
        // Aggregates go to the stats endpoint of the table rather than the table endpoint.
        AggregateRestApiRequest request = new AggregateRestApiRequest("sys_audit_delete");
        request.setSysparmQuery("tablename=incident^sys_created_on>=2024-01-01 00:00:00");
        request.setSysparmCount(true);
        request.setSysparmMaxFields(ImmutableList.of("sys_updated_on"));

        URI url = URI.create(utils.createAbsolute(request, ApiType.REST, AggregateResponse.class));
        Map<String, String> params = queryParams(url);

        assertEquals("https://instance.example.com/api/now/v2/stats/sys_audit_delete", withoutQuery(url));
        assertEquals("tablename=incident^sys_created_on>=2024-01-01 00:00:00", params.get("sysparm_query"));
        assertEquals("true", params.get("sysparm_count"));
        assertEquals("sys_updated_on", params.get("sysparm_max_fields"));
        // Only the aggregate options that were set appear: max fields yes, min fields absent.
        assertFalse(params.containsKey("sysparm_min_fields"));
    }

    @Test
    void attachmentUrlNamesTheAttachmentSysId() {
        // The request is named by the attachment's sys_id alone; no table is involved.
        GetAttachmentRestApiRequest request = new GetAttachmentRestApiRequest("0123456789abcdef0123456789abcdef");

        URI url = URI.create(utils.createAbsolute(request, ApiType.REST, AttachmentRecordList.class));

        assertEquals("https://instance.example.com/api/now/v2/attachment/0123456789abcdef0123456789abcdef/file", withoutQuery(url));
        // A download carries no parameter of its own; the custom parameter is the only one.
        assertEquals(Map.of("sysparm_custom", "1"), queryParams(url));
    }

    @Test
    void performanceApiSendsATableReadAsPostWithItsParametersInTheBodyButLeavesRemoteTablesToTheTableApi() {
        PerformanceApiRequestAdapter adapter = new PerformanceApiRequestAdapter(new ServiceNowConfigImpl("user", "secret", "performance"), utils);
        GetRestApiRequest read = new GetRestApiRequest("incident");
        read.setSysparmQuery("active=true^ORDERBYsys_id");
        read.setLimit(1000);
        read.addParam("sm_count_type", "GlideRecord");

        // preProcess turns the GET into a POST whose body holds the read's parameters as strings:
        // the limit 1000 becomes "1000", and the added sm_count_type is carried over too.
        AbstractRequest adapted = adapter.preProcess(read);

        PostRestApiRequest post = assertInstanceOf(PostRestApiRequest.class, adapted);
        // The POST keeps the very request it came from, not a copy.
        assertSame(read, post.getOriginalRequest());
        assertEquals("active=true^ORDERBYsys_id", post.getDataToInsert().get("sysparm_query"));
        assertEquals("1000", post.getDataToInsert().get("sysparm_limit"));
        assertEquals("GlideRecord", post.getDataToInsert().get("sm_count_type"));
        // The converted table read stays on the performance API.
        ApiType apiType = utils.apiType(ApiType.PERFORMANCE, post, RecordList.class);
        assertEquals(ApiType.PERFORMANCE, apiType);
        URI url = URI.create(utils.createAbsolute(post, apiType, RecordList.class));
        // The path comes from the performance config: /api/x_perf + /v1 + /lordetia +
        // /table/incident. The query travels in the body, not the URL.
        assertEquals("https://instance.example.com/api/x_perf/v1/lordetia/table/incident", withoutQuery(url));
        assertFalse(queryParams(url).containsKey("sysparm_query"));
        // Streaming is decided on the original read; the performance config has streamingEnabled
        // set.
        assertTrue(utils.supportsStreaming(ApiType.PERFORMANCE, read, RecordList.class));

        // A v_db_index read passes through preProcess unchanged, and its API type falls back to
        // REST.
        RestApiRequest indexRead = new GetRestApiRequest("v_db_index");
        assertSame(indexRead, adapter.preProcess(indexRead));
        assertEquals(ApiType.REST, utils.apiType(ApiType.PERFORMANCE, indexRead, RecordList.class));
    }

    /**
     * The fields are set by reflection, so they must match the private field names; a rename fails
     * only at run time.
     */
    private static ClassicRestApiConfig classicConfig(String prefix, String version) {
        ClassicRestApiConfig config = new ClassicRestApiConfig();
        ReflectionTestUtils.setField(config, "urlPrefix", prefix);
        ReflectionTestUtils.setField(config, "version", version);
        return config;
    }

    private static PerformanceApiConfigImpl performanceConfig() {
        PerformanceApiConfigImpl config = new PerformanceApiConfigImpl();
        ReflectionTestUtils.setField(config, "urlPrefix", "/api/x_perf");
        ReflectionTestUtils.setField(config, "version", "v1");
        ReflectionTestUtils.setField(config, "name", "lordetia");
        ReflectionTestUtils.setField(config, "streamingEnabled", true);
        return config;
    }

    /**
     * Scheme, host and raw path only: port and query are dropped, and any percent-encoding in the
     * path stays as sent.
     */
    private static String withoutQuery(URI url) {
        return url.getScheme() + "://" + url.getHost() + url.getRawPath();
    }

    /**
     * Keeps the first value of each parameter, URL-decoded as UTF-8, in the order the URL lists
     * them.
     */
    private static Map<String, String> queryParams(URI url) {
        Map<String, String> params = new LinkedHashMap<>();
        UriComponentsBuilder.fromUri(url).build().getQueryParams().forEach((name, values) ->
                params.put(name, URLDecoder.decode(values.getFirst(), StandardCharsets.UTF_8)));
        return params;
    }
}
