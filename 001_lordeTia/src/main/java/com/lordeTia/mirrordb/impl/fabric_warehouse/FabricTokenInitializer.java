/*
 * Issues one authenticated GET against the Fabric workspace items endpoint so that a bearer token
 * is obtained with the configured client-secret credential. The constructor fixes the URL, the
 * credential and the HTTP pipeline once. Each initialize call then runs the request through a
 * retry template, and it ends by returning normally or logging a warning.
 */
package com.lordeTia.mirrordb.impl.fabric_warehouse;

import com.azure.core.credential.TokenCredential;
import com.azure.core.http.HttpClient;
import com.azure.core.http.HttpHeaderName;
import com.azure.core.http.HttpMethod;
import com.azure.core.http.HttpPipeline;
import com.azure.core.http.HttpPipelineBuilder;
import com.azure.core.http.HttpRequest;
import com.azure.core.http.HttpResponse;
import com.azure.core.http.policy.BearerTokenAuthenticationPolicy;
import com.azure.core.util.Context;
import com.azure.identity.ClientSecretCredentialBuilder;
import com.lordeTia.mirrordb.cloudstorage.impl.azure.AzureConfiguration;
import com.lordeTia.mirrordb.cloudstorage.impl.azure.AzureStorageConfig;
import com.lordeTia.service.LordeTiaException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.retry.support.RetryTemplate;
import org.springframework.stereotype.Component;

/**
 * Initializes the Fabric token by calling the Fabric REST API.
 *
 * Used when copy into fails with: Access token couldn't be fetched for storage path,
 * as it's an unsupported URL or cause of a transient error.
 *
 * Sync call.
 */
@Component
public class FabricTokenInitializer {
    private final Logger logger = LoggerFactory.getLogger(FabricTokenInitializer.class);

    private static final String FABRIC_SCOPE = "https://api.fabric.microsoft.com/.default";

    private final String url;
    private final HttpPipeline pipeline;
    private final RetryTemplate retryTemplate;

    public FabricTokenInitializer(@Qualifier("azureStorageConfigDelegate") AzureStorageConfig azureStorageConfig,
                                  AzureConfiguration.NewHttpClient newHttpClient) {

        // At most two attempts in total: the first try plus one retry.
        this.retryTemplate = RetryTemplate.builder().maxAttempts(2).build();

        // The URL is fixed at construction, so a workspace change in the config is not picked up
        // by this bean afterwards.
        this.url = "https://api.fabric.microsoft.com/v1/workspaces/" + azureStorageConfig.getWorkspace() +
                "/items";

        var credentialBuilder = new ClientSecretCredentialBuilder()
                .tenantId(azureStorageConfig.getTenantId())
                .clientId(azureStorageConfig.getClientId())
                .clientSecret(azureStorageConfig.getClientSecret());

        // Retry options on the credential are applied only when the HTTP client factory supplies
        // them; otherwise the builder keeps its defaults.
        if (newHttpClient.credentialRetryOptions() != null) {
            credentialBuilder.retryOptions(newHttpClient.credentialRetryOptions());
        }

        TokenCredential credential = credentialBuilder.build();
        HttpClient httpClient = newHttpClient.httpClient();

        // The bearer policy fetches a token for the Fabric scope and attaches it to each request
        // sent through this pipeline.
        this.pipeline = new HttpPipelineBuilder()
                .httpClient(httpClient)
                .policies(new BearerTokenAuthenticationPolicy(credential, FABRIC_SCOPE))
                .build();
    }

    public void initialize() {
        try {
            // A failed attempt, including a thrown LordeTiaException, is retried by the template
            // until the two attempts are used up.
            this.retryTemplate.execute(ctx -> {
                HttpRequest request = new HttpRequest(HttpMethod.GET, this.url);
                request.getHeaders().set(HttpHeaderName.ACCEPT, "application/json");

                try (HttpResponse response = pipeline.sendSync(request, Context.NONE)) {
                    int statusCode = response.getStatusCode();
                    // Blocks until the whole body is read, since it is needed only for the error
                    // message; on success the body is discarded.
                    String responseBody = response.getBodyAsString().block();

                    // Any status outside 200 to 299 is a failure; for example, 401 throws, while
                    // 204 passes.
                    if (statusCode < 200 || statusCode >= 300) {
                        throw new LordeTiaException("Fabric API call to get token failed. HTTP " + statusCode + ", body: " + responseBody);
                    }
                }

                return null;
            });
        } catch (Exception e) {
            // Failures are swallowed after logging, so callers never see an exception from this
            // method.
            logger.warn("Fabric API call to get token failed.", e);
        }
    }

}
