/*
 * Builds four fixed query-parameter maps for performance API calls from PerformanceApiConfig once
 * at startup, and hands them out through getters. Until initPerformanceApiParams runs after
 * injection, every getter returns an empty map. The streaming map gets response style and
 * empty-field compression only when they are configured, and always carries sm_limit_with_acl. The
 * non-streaming map pins sm_response_style to "default" and sm_compress_empty_fields to "false",
 * and adds sm_sn_compatibility. Debug goes into all four maps, log retrieval into the two request
 * maps, and max duration into all but the plain attachment map.
 */
package com.lordeTia.ws.impl.rest;

import com.google.common.collect.ImmutableMap;

import jakarta.annotation.PostConstruct;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PerformanceApiParams {

    @Autowired
    private PerformanceApiConfig performanceApiConfig;

    /**
     * Starts empty so that reads before initialization see no parameters instead of null;
     * initialization replaces this reference with a new immutable map rather than changing it.
     */
    private ImmutableMap<String, String> performanceApiRequestParams = ImmutableMap.of();

    private ImmutableMap<String, String> performanceApiRequestParamsNotStreaming = ImmutableMap.of();

    private ImmutableMap<String, String> performanceApiAttachments = ImmutableMap.of();

    private ImmutableMap<String, String> performanceApiBatchAttachments = ImmutableMap.of();

    public ImmutableMap<String, String> getPerformanceApiRequestParams() {
        return performanceApiRequestParams;
    }

    /**
     * Returns the non-streaming map, adding sm_limit_with_acl copied from sysparm_limit when no
     * ACL limit is given. Example: requestParams {sysparm_limit: 500} with no sm_limit_with_acl
     * gives the base map plus sm_limit_with_acl="500". If requestParams already holds
     * sm_limit_with_acl, or neither map holds sysparm_limit, the base map is returned unchanged;
     * requestParams themselves are never merged in.
     */
    public ImmutableMap<String, String> getPerformanceApiRequestParamsNotStreaming(Map<String, Object> requestParams) {
        Object aclLimit = getValue("sm_limit_with_acl", requestParams, performanceApiRequestParamsNotStreaming);
        if (aclLimit != null) {
            return performanceApiRequestParamsNotStreaming;
        }

        Object limit = getValue("sysparm_limit", requestParams, performanceApiRequestParamsNotStreaming);
        if (limit == null) {
            return performanceApiRequestParamsNotStreaming;
        }

        // The base map never holds sm_limit_with_acl, so the added key cannot collide with an
        // existing one when build() runs; the +1 presizes for it.
        ImmutableMap.Builder<String, String> builder = ImmutableMap.builderWithExpectedSize(performanceApiRequestParamsNotStreaming.size() + 1);
        builder.putAll(performanceApiRequestParamsNotStreaming);
        builder.put("sm_limit_with_acl", limit.toString());
        return builder.build();
    }

    public ImmutableMap<String, String> getPerformanceApiAttachments() {
        return performanceApiAttachments;
    }

    public ImmutableMap<String, String> getPerformanceApiBatchAttachments() {
        return performanceApiBatchAttachments;
    }

    /**
     * Returns map1's value when it is non-null and otherwise falls back to map2, so request values
     * win over configured ones; map1 must not be null.
     */
    private Object getValue(String key, Map<String, Object> map1, Map<String, String> map2) {
        Object value = map1.get(key);

        if (value != null) {
            return value;
        }

        return map2.get(key);
    }

    /**
     * Runs once after performanceApiConfig is injected. The expected sizes given to the builders
     * only presize them. Each key is put at most once per builder, because a repeated key makes
     * build() throw.
     */
    @PostConstruct
    public void initPerformanceApiParams() {
        final boolean useDebugParam = !StringUtils.isBlank(performanceApiConfig.debug());
        final boolean useRetrieveParam = performanceApiConfig.retrieveLogs();
        final boolean useResponseStyleParam = !StringUtils.isBlank(performanceApiConfig.responseStyle());
        final boolean useCompressEmptyFields = !StringUtils.isBlank(performanceApiConfig.compressEmptyFields());
        final boolean useMaxDurationInSeconds = performanceApiConfig.maxDurationInSeconds().isPresent();

        ImmutableMap.Builder<String, String> params = ImmutableMap.builderWithExpectedSize(
                (useDebugParam ? 1 : 0)
                        + (useRetrieveParam ? 1 : 0)
                        + (useResponseStyleParam ? 1 : 0)
                        + (useCompressEmptyFields ? 1 : 0)
                        + (useMaxDurationInSeconds ? 1 : 0)
                        + 1
        );

        ImmutableMap.Builder<String, String> paramsNotStreaming = ImmutableMap.builderWithExpectedSize(
                (useDebugParam ? 1 : 0)
                        + (useRetrieveParam ? 1 : 0)
                        + 3 // sm_sn_compatibility, sm_response_style, sm_compress_empty_fields
                        + (useMaxDurationInSeconds ? 1 : 0)
        );

        ImmutableMap.Builder<String, String> paramsAttachmentApi = ImmutableMap.builderWithExpectedSize(useDebugParam ? 1 : 0);

        ImmutableMap.Builder<String, String> paramsAttachmentBatchApi = ImmutableMap.builderWithExpectedSize(
                (useDebugParam ? 1 : 0)
                        + (useMaxDurationInSeconds ? 1 : 0)
        );

        // put(...).into(...) writes the same key and value into every listed builder.
        if (useDebugParam) {
            put("sm_debug", performanceApiConfig.debug())
                    .into(params, paramsNotStreaming, paramsAttachmentApi, paramsAttachmentBatchApi);
        }

        if (useRetrieveParam) {
            put("sm_retrieve_logs", "true")
                    .into(params, paramsNotStreaming);
        }

        if (useResponseStyleParam) {
            // sm_response_style for streaming endpoints
            params.put("sm_response_style", performanceApiConfig.responseStyle());
        }

        // sm_response_style for non streaming endpoints
        paramsNotStreaming.put("sm_response_style", "default");

        if (useCompressEmptyFields) {
            params.put("sm_compress_empty_fields", performanceApiConfig.compressEmptyFields());
        }
        paramsNotStreaming.put("sm_compress_empty_fields", "false");

        if (useMaxDurationInSeconds) {
            // get() is reached only after isPresent() returned true; the value is sent as its
            // decimal string.
            put("sm_max_duration", String.valueOf(performanceApiConfig.maxDurationInSeconds().get()))
                    .into(params, paramsNotStreaming, paramsAttachmentBatchApi);
        }

        // sm_sn_compatibility for non streaming endpoints
        paramsNotStreaming.put("sm_sn_compatibility", "true");

        // Unconditional, so the streaming map always carries the configured ACL batch size as a
        // string.
        params.put("sm_limit_with_acl", String.valueOf(performanceApiConfig.batchSizeWithAcl()));

        this.performanceApiRequestParams = params.build();
        this.performanceApiRequestParamsNotStreaming = paramsNotStreaming.build();
        this.performanceApiAttachments = paramsAttachmentApi.build();
        this.performanceApiBatchAttachments = paramsAttachmentBatchApi.build();
    }

    private Put put(String key, String value) {
        return new Put(key, value);
    }

    /**
     * Pairs one key and value so a single entry can be fanned out into several builders; calling
     * into with no builders adds nothing.
     */
    private record Put(String key, String value) {
        @SafeVarargs
        private void into(ImmutableMap.Builder<String, String>... mapBuilders) {
            for (ImmutableMap.Builder<String, String> mapBuilder : mapBuilders) {
                mapBuilder.put(key, value);
            }
        }
    }

}
