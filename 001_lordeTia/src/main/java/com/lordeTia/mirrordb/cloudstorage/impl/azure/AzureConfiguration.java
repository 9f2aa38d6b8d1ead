/*
 * Wires the Spring beans that connect the application to Azure storage through both the Data Lake
 * and the Blob APIs, all reading one AzureStorageConfig qualified as azureStorageConfigDelegate.
 * newHttpClient builds the shared Netty HTTP client and retry settings first. The Data Lake and
 * Blob service clients take those settings and attach the credential picked by the configured
 * authentication choice, and the container, file-system and batch clients are derived from them.
 * cloudStorage puts an ADLS Gen2 and a Blob implementation inside a DelegatingAzureCloudStorage
 * and returns it wrapped in a duration-logging proxy as the primary CloudStorage bean.
 */
package com.lordeTia.mirrordb.cloudstorage.impl.azure;

import com.azure.core.http.HttpClient;
import com.azure.core.http.netty.NettyAsyncHttpClientBuilder;
import com.azure.core.http.policy.ExponentialBackoffOptions;
import com.azure.core.http.policy.RetryOptions;
import com.azure.core.http.policy.RetryPolicy;
import com.azure.identity.ClientSecretCredential;
import com.azure.identity.ClientSecretCredentialBuilder;
import com.azure.identity.ManagedIdentityCredential;
import com.azure.identity.ManagedIdentityCredentialBuilder;
import com.azure.storage.blob.BlobContainerClient;
import com.azure.storage.blob.BlobServiceClient;
import com.azure.storage.blob.BlobServiceClientBuilder;
import com.azure.storage.blob.batch.BlobBatchClient;
import com.azure.storage.blob.batch.BlobBatchClientBuilder;
import com.azure.storage.common.StorageSharedKeyCredential;
import com.azure.storage.common.policy.RequestRetryOptions;
import com.azure.storage.common.policy.RetryPolicyType;
import com.azure.storage.file.datalake.DataLakeFileSystemClient;
import com.azure.storage.file.datalake.DataLakeServiceClient;
import com.azure.storage.file.datalake.DataLakeServiceClientBuilder;
import com.lordeTia.mirrordb.cloudstorage.CloudStorage;
import com.lordeTia.mirrordb.cloudstorage.impl.InterruptionChecker;
import com.lordeTia.mirrordb.config.Proxy;
import com.lordeTia.mirrordb.intermediaryFile.naming.StoragePath;
import com.lordeTia.util.StringUtilsExtension;
import com.lordeTia.util.spring.proxy.ProxyCreator;
import com.lordeTia.web.wizard.form.AzureAuthenticationChoice;

import java.util.Map;

import org.aopalliance.intercept.MethodInterceptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;

@Configuration
public class AzureConfiguration {

    private static final Logger logger = LoggerFactory.getLogger(AzureConfiguration.class);

    @Bean
    public DataLakeServiceClient storageClient(@Qualifier("azureStorageConfigDelegate") AzureStorageConfig azureStorageConfig, NewHttpClient newHttpClient) {

        // The RequestRetryOptions come from newHttpClient, so the Data Lake and Blob clients share
        // the same exponential retry policy, maximum tries and per-try timeout.
        DataLakeServiceClientBuilder dataLakeServiceClientBuilder = new DataLakeServiceClientBuilder()
                .retryOptions(newHttpClient.requestRetryOptions)
                .endpoint(azureStorageConfig.getEndpoint())
                .httpClient(newHttpClient.httpClient);

        // Each entry is a deferred action, so only the credential for the selected choice is
        // built. For example, with SAS_TOKEN no ManagedIdentityCredential or
        // ClientSecretCredential is ever created.
        Map<AzureAuthenticationChoice, Runnable> actionMap = Map.of(
                AzureAuthenticationChoice.ACCESS_KEY, () -> dataLakeServiceClientBuilder.credential(new StorageSharedKeyCredential(azureStorageConfig.getAccountName(), azureStorageConfig.getAccountKey())),
                AzureAuthenticationChoice.SAS_TOKEN, () -> dataLakeServiceClientBuilder.sasToken(azureStorageConfig.getSasToken()),
                AzureAuthenticationChoice.MANAGED_IDENTITY, () -> dataLakeServiceClientBuilder.credential(managedIdentityCredential(azureStorageConfig, newHttpClient.httpClient)),
                AzureAuthenticationChoice.OAUTH, () -> dataLakeServiceClientBuilder.credential(oauthCredential(azureStorageConfig, newHttpClient))
        );
        // This must run before buildClient because the lambdas mutate the builder. If the choice
        // is null or has no entry, no credential or SAS token is set and the client is built
        // without one.
        setupAuthentication(azureStorageConfig, actionMap);

        return dataLakeServiceClientBuilder.buildClient();
    }

    @Bean
    public BlobServiceClient blobServiceClient(@Qualifier("azureStorageConfigDelegate") AzureStorageConfig azureStorageConfig, NewHttpClient newHttpClient) {

        // Unlike the Data Lake client, which uses getEndpoint, this client uses getBlobUrl as its
        // endpoint.
        BlobServiceClientBuilder blobServiceClientBuilder = new BlobServiceClientBuilder()
                .retryOptions(newHttpClient.requestRetryOptions)
                .endpoint(azureStorageConfig.getBlobUrl())
                .httpClient(newHttpClient.httpClient);

        Map<AzureAuthenticationChoice, Runnable> actionMap = Map.of(
                AzureAuthenticationChoice.ACCESS_KEY, () -> blobServiceClientBuilder.credential(new StorageSharedKeyCredential(azureStorageConfig.getAccountName(), azureStorageConfig.getAccountKey())),
                AzureAuthenticationChoice.SAS_TOKEN, () -> blobServiceClientBuilder.sasToken(azureStorageConfig.getSasToken()),
                AzureAuthenticationChoice.MANAGED_IDENTITY, () -> blobServiceClientBuilder.credential(managedIdentityCredential(azureStorageConfig, newHttpClient.httpClient)),
                AzureAuthenticationChoice.OAUTH, () -> blobServiceClientBuilder.credential(oauthCredential(azureStorageConfig, newHttpClient))
        );
        setupAuthentication(azureStorageConfig, actionMap);

        return blobServiceClientBuilder.buildClient();
    }

    @Bean
    public BlobContainerClient blobContainerClient(BlobServiceClient blobServiceClient, @Qualifier("azureStorageConfigDelegate") AzureStorageConfig azureStorageConfig) {
        // For Fabric the workspace name serves as the container name. This follows the same rule
        // as dataLakeFileSystemClient, so the blob and Data Lake clients address the same storage.
        return blobServiceClient.getBlobContainerClient(azureStorageConfig.isFabric() ? azureStorageConfig.getWorkspace() : azureStorageConfig.getContainerName());
    }

    @Bean
    public BlobBatchClient blobBatchClient(BlobContainerClient blobContainerClient) {
        // The batch client is scoped to the container client, so it follows the same Fabric or
        // container-name choice.
        return new BlobBatchClientBuilder(blobContainerClient).buildClient();
    }

    @Bean
    public NewHttpClient newHttpClient(@Qualifier("azureStorageConfigDelegate") AzureStorageConfig azureStorageConfig, Proxy proxy) {
        NettyAsyncHttpClientBuilder httpClientBuilder = new NettyAsyncHttpClientBuilder();
        // A proxy is applied only when createProxyOptions returns a value. Otherwise the client
        // connects directly.
        ProxyOptionsBuilder.createProxyOptions(proxy).ifPresent(httpClientBuilder::proxy);
        HttpClient httpClient = httpClientBuilder.build();

        // By default, token requests share the storage HTTP client and credentialRetryOptions
        // stays null, so the OAuth credential keeps its builder defaults.
        HttpClient credentialHttpClient = httpClient; //default is the same httpClient
        RetryOptions credentialRetryOptions = null;

        // failFastTokenRequests returns false here, so this branch runs only in an overriding
        // subclass. It gives token requests a separate client with a 3-second connect timeout,
        // 4-second response and read timeouts, and the retry options from
        // AzureCredentialRetryOptions.create.
        if (failFastTokenRequests()) {
            NettyAsyncHttpClientBuilder credentialHttpClientBuilder = new NettyAsyncHttpClientBuilder()
                    .connectTimeout(AzureCredentialRetryOptions.CONNECT_TIMEOUT)
                    .responseTimeout(AzureCredentialRetryOptions.RESPONSE_TIMEOUT)
                    .readTimeout(AzureCredentialRetryOptions.RESPONSE_TIMEOUT);
            // This is a separate builder, so the proxy has to be applied to it again.
            ProxyOptionsBuilder.createProxyOptions(proxy).ifPresent(credentialHttpClientBuilder::proxy);
            credentialHttpClient = credentialHttpClientBuilder.build();
            credentialRetryOptions = AzureCredentialRetryOptions.create();
        }

        // An empty max-tries or try-timeout becomes null, and RequestRetryOptions then uses its
        // own default. The Duration is cut to whole seconds, for example 90.7 s becomes 90.
        RequestRetryOptions requestRetryOptions = new RequestRetryOptions(
                RetryPolicyType.EXPONENTIAL, azureStorageConfig.getMaxTries().orElse(null), azureStorageConfig.getTryTimeout()
                .map(it -> (int) it.getSeconds())
                .orElse(null),
                null,
                null,
                null
        );

        return new NewHttpClient(httpClient, credentialHttpClient, requestRetryOptions, credentialRetryOptions);
    }

    /**
     * The managed identity credential always uses the main httpClient, never the fail-fast
     * credential client.
     */
    private ManagedIdentityCredential managedIdentityCredential(AzureStorageConfig azureStorageConfig, HttpClient httpClient) {
        ManagedIdentityCredentialBuilder builder = new ManagedIdentityCredentialBuilder();
        builder.httpClient(httpClient);
        // The client id is set only when it has text. Otherwise the builder's default identity is
        // used.
        if (StringUtilsExtension.hasText(azureStorageConfig.getManagedIdentityClientId())) {
            builder.clientId(azureStorageConfig.getManagedIdentityClientId());
        }
        azureStorageConfig.getTryTimeout()
                .ifPresent(tryTimeout -> builder.retryTimeout(duration -> tryTimeout));
        // The configured max tries is reused as the maximum retry count for token requests, and it
        // falls back to 2 when unset.
        builder.retryPolicy(new RetryPolicy(new RetryOptions(new ExponentialBackoffOptions().setMaxRetries(azureStorageConfig.getMaxTries().orElse(2)))));

        return builder.build();
    }

    private ClientSecretCredential oauthCredential(AzureStorageConfig azureStorageConfig, NewHttpClient newHttpClient) {
        ClientSecretCredentialBuilder credentialBuilder = new ClientSecretCredentialBuilder();
        // This client is the shared storage client unless fail-fast mode created a dedicated one.
        credentialBuilder.httpClient(newHttpClient.credentialHttpClient);
        // The retry options are non-null only in fail-fast mode. Otherwise the builder's own retry
        // defaults apply.
        if (newHttpClient.credentialRetryOptions != null) {
            credentialBuilder.retryOptions(newHttpClient.credentialRetryOptions);
        }
        credentialBuilder.tenantId(azureStorageConfig.getTenantId());
        credentialBuilder.clientId(azureStorageConfig.getClientId());
        credentialBuilder.clientSecret(azureStorageConfig.getClientSecret());
        return credentialBuilder.build();
    }

    /**
     * Bundles the storage HTTP client, the client for token requests, the storage retry options
     * and the optional credential retry options, so that one bean can feed every client builder.
     */
    public record NewHttpClient(HttpClient httpClient, HttpClient credentialHttpClient, RequestRetryOptions requestRetryOptions, RetryOptions credentialRetryOptions) {
    }

    /**
     * This is an overridable hook. Returning true makes newHttpClient build the timeout-limited
     * credential client and retry options.
     */
    protected boolean failFastTokenRequests() {
        return false;
    }

    /**
     * Looks up the configured choice and runs its action on the builder, doing nothing when the
     * choice is null or missing from the map.
     */
    private static void setupAuthentication(AzureStorageConfig azureStorageConfig, Map<AzureAuthenticationChoice, Runnable> actionMap) {
        AzureAuthenticationChoice choice = azureStorageConfig.getAuthenticationChoice();
        logger.info("Setting up authentication: {}", choice);
        if (choice != null && actionMap.containsKey(choice)) {
            actionMap.get(choice).run();
        }
    }

    @Bean
    public DataLakeFileSystemClient dataLakeFileSystemClient(DataLakeServiceClient storageClient, @Qualifier("azureStorageConfigDelegate") AzureStorageConfig azureStorageConfig) {
        // This must match the name chosen in blobContainerClient, with the workspace used for
        // Fabric and the container name otherwise.
        String fileSystemName = azureStorageConfig.isFabric() ? azureStorageConfig.getWorkspace() : azureStorageConfig.getContainerName();
        return storageClient.getFileSystemClient(fileSystemName);
    }

    @Bean
    @Primary
    public CloudStorage cloudStorage(
            DataLakeFileSystemClient dataLakeFileSystemClient,
            BlobServiceClient blobServiceClient,
            BlobBatchClient blobBatchClient,
            BlobContainerClient blobContainerClient,
            @Qualifier("azureStorageConfigDelegate")
            AzureStorageConfig azureStorageConfig,
            @Qualifier("mirrorDbProxyCreator")
            ProxyCreator mirrorDbProxyCreator,
            @Qualifier("mirrorDaoDurationLogger")
            MethodInterceptor mirrorDaoDurationLogger,
            @Qualifier("cloudStorageInterruptionChecker")
            InterruptionChecker interruptionChecker,
            StoragePath storagePath
    ) throws ClassNotFoundException {
        // One BlobContainerOperations instance is shared by both the ADLS Gen2 and the Blob
        // implementations.
        BlobContainerOperations blobContainerOperations = new BlobContainerOperations(blobContainerClient, storagePath);

        // Both implementations receive the same batch client, blob URL, config and storage path.
        // Only the Blob one gets the interruption checker.
        CloudStorage target = new DelegatingAzureCloudStorage(
                blobServiceClient, azureStorageConfig,
                new AzureADLSGen2CloudStorage(dataLakeFileSystemClient, blobContainerOperations, blobBatchClient, azureStorageConfig.getBlobUrl(), azureStorageConfig, storagePath),
                new AzureBlobCloudStorage(blobContainerClient, blobContainerOperations, blobBatchClient, azureStorageConfig.getBlobUrl(), azureStorageConfig, interruptionChecker, storagePath)
        );

        // Callers get the proxy, so every CloudStorage call passes through mirrorDaoDurationLogger
        // before reaching the target. The ClassNotFoundException on the method signature comes
        // from this call.
        return mirrorDbProxyCreator.proxy(
                CloudStorage.class,
                target,
                mirrorDaoDurationLogger
        );
    }

    @Bean
    public StoragePath storagePath(@Qualifier("azureStorageConfigDelegate") AzureStorageConfig azureStorageConfig) {
        return new AzureStoragePath(azureStorageConfig);
    }
}
