/*
 * Provides Azure Blob storage settings for an Azure Synapse mirror. Account name, key, SAS token,
 * container, managed identity id, authentication choices and the hierarchical namespace flag are
 * read from DynamicDatabaseProperties on each call, while URL templates, retry limits, row limit
 * and delete batch size are injected by Spring. Endpoint and blob URL are built by putting the
 * current account and container names into the templates. Tenant, client id and secret, workspace
 * and lakehouse getters throw LordeTiaException, and both Fabric flags report false.
 */
package com.lordeTia.mirrordb_impl.db.synapse;

import com.lordeTia.mirrordb.DynamicDatabaseProperties;
import com.lordeTia.mirrordb.StorageAuthentication;
import com.lordeTia.mirrordb.cloudstorage.impl.azure.AzureStorageConfig;
import com.lordeTia.service.LordeTiaException;
import com.lordeTia.web.wizard.form.AzureAuthenticationChoice;

import java.time.Duration;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

@SuppressWarnings("unused")
public class AzureSynapseStorageConfigImpl implements AzureStorageConfig {

    @Autowired
    private DynamicDatabaseProperties dynamicDatabaseProperties;

    @Value("${mirror.synapse.azure.fileMaxRows}")
    private int fileMaxRows;

    @Value("${mirror.synapse.azure.http.maxTries:}")
    private Integer maxTries;
    /**
     * Empty until Spring calls setTryTimeoutInSeconds with a configured value.
     */
    private Optional<Duration> tryTimeoutInSeconds = Optional.empty();
    @Value("${mirror.synapse.azure.endpointUrl:}")
    private String endpointUrlTemplate;
    @Value("${mirror.synapse.azure.blobUrl:}")
    private String blobUrlTemplate;
    @Value("${mirror.azure_storage.deleteBatchSize}")
    private int deleteBatchSize;

    @Override
    public String getAccountName() {
        return dynamicDatabaseProperties.getProperty("mirror.synapse.azure.accountName");
    }

    @Override
    public String getAccountKey() {
        return dynamicDatabaseProperties.getProperty("mirror.synapse.azure.accountKey");
    }

    @Override
    public String getTenantId() {
        throw new LordeTiaException("Cannot get tenant ID - MS Fabric not supported in Azure Synapse.");
    }

    @Override
    public String getSasToken() {
        return dynamicDatabaseProperties.getProperty("mirror.synapse.azure.sasToken");
    }

    @Override
    public String getClientId() {
        throw new LordeTiaException("Cannot get client ID - OAuth 2.0 not supported.");
    }

    @Override
    public String getClientSecret() {
        throw new LordeTiaException("Cannot get client secret - OAuth 2.0 not supported.");
    }

    /**
     * Replaces every {accountName} placeholder with the current account name; the empty default
     * template gives "", and a null account name makes String.replace throw NullPointerException.
     */
    @Override
    public String getEndpoint() {
        return endpointUrlTemplate.replace("{accountName}", getAccountName());
    }

    /**
     * Substitutes account name, then container name: a template holding {accountName} and
     * {containerName}, with account store1 and container data, yields store1 and data in their
     * places, both reread from the store on each call.
     */
    @Override
    public String getBlobUrl() {
        return blobUrlTemplate
            .replace("{accountName}", getAccountName())
            .replace("{containerName}", getContainerName());
    }

    @Override
    public String getContainerName() {
        return dynamicDatabaseProperties.getProperty("mirror.synapse.azure.containerName");
    }

    @Override
    public String getManagedIdentityClientId() {
        return dynamicDatabaseProperties.getProperty("mirror.synapse.azure.managedIdentityClientId");
    }

    @Override
    public String getWorkspace() {
        throw new LordeTiaException("Cannot get Fabric workspace - Azure Synapse does not support Fabric workspaces.");
    }

    @Override
    public String getLakehouse() {
        throw new LordeTiaException("Cannot get Fabric lakehouse - Azure Synapse does not support Fabric lakehouse.");
    }

    @Override
    public String getLakehouseDir() {
        throw new LordeTiaException("Cannot get Fabric lakehouse dir - Azure Synapse does not support Fabric lakehouse.");
    }

    @Override
    public int getFileMaxRows() {
        return fileMaxRows;
    }

    @Override
    public boolean useCompression() {
        return false;
    }

    @Override
    public Optional<Integer> getMaxTries() {
        return maxTries != null ? Optional.of(maxTries) : Optional.empty();
    }

    @Override
    public Optional<Duration> getTryTimeout() {
        return tryTimeoutInSeconds;
    }

    /**
     * Falls back to ACCESS_KEY's code when nothing is stored; valueOf needs the value to equal a
     * constant name, otherwise IllegalArgumentException.
     */
    @Override
    public AzureAuthenticationChoice getAuthenticationChoice() {
        return AzureAuthenticationChoice.valueOf(
            dynamicDatabaseProperties.getProperty("mirror.synapse.azure.authenticationChoice", AzureAuthenticationChoice.ACCESS_KEY.getCode()));
    }

    /**
     * No default is passed here, so if the lookup returns null Enum.valueOf throws
     * NullPointerException, and an unknown name throws IllegalArgumentException.
     */
    @Override
    public StorageAuthentication storageAuthentication() {
        return StorageAuthentication.valueOf(dynamicDatabaseProperties.getProperty("mirror.synapse.azure.storageAuthType"));
    }

    @Override
    public int batchDeleteSize() {
        return deleteBatchSize;
    }

    /**
     * Null or empty means not set and yields an empty Optional; otherwise Boolean.parseBoolean
     * applies, so "TRUE" gives true and anything else, such as "yes", gives false.
     */
    @Override
    public Optional<Boolean> useHierarchicalNamespace() {
        String value = dynamicDatabaseProperties.getProperty("mirror.azure_storage.useHierarchicalNamespace");
        if (value == null || value.isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(Boolean.parseBoolean(value));
    }

    @Override
    public boolean isFabric() {
        return false;
    }

    @Override
    public boolean isFabricWarehouse() {
        return false;
    }

    /**
     * Whole seconds become a Duration, so 45 gives 45 seconds; a null from the empty default
     * leaves the timeout empty.
     */
    @Value("${mirror.synapse.azure.http.tryTimeoutInSeconds:}")
    public void setTryTimeoutInSeconds(Integer tryTimeoutInSeconds) {
        if (tryTimeoutInSeconds == null) {
            this.tryTimeoutInSeconds = Optional.empty();
        } else {
            this.tryTimeoutInSeconds = Optional.of(Duration.ofSeconds(tryTimeoutInSeconds));
        }
    }
}
