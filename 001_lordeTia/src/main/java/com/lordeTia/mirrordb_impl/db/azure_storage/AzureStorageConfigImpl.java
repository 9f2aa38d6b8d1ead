/*
 * Supplies Azure storage settings from two sources. Static Spring properties are injected once:
 * row limit, retries, timeout, URL templates, compression and delete batch size. Per-database
 * dynamic properties are read on every call: account, credentials, container, workspace and the
 * Fabric flag. isFabric changes several answers. Endpoints become the fixed Fabric endpoint,
 * hierarchical namespace is forced on, and the default and allowed authentication choices switch.
 */
package com.lordeTia.mirrordb_impl.db.azure_storage;

import com.lordeTia.mirrordb.DynamicDatabaseProperties;
import com.lordeTia.mirrordb.StorageAuthentication;
import com.lordeTia.mirrordb.cloudstorage.impl.azure.AzureStorageConfig;
import com.lordeTia.web.wizard.form.AzureAuthenticationChoice;

import java.time.Duration;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

public class AzureStorageConfigImpl implements AzureStorageConfig {

    @Autowired
    private DynamicDatabaseProperties dynamicDatabaseProperties;

    /**
     * No default in the placeholder, so the property must be defined or injection fails; the same
     * holds for deleteBatchSize.
     */
    @Value("${mirror.azure_storage.fileMaxRows}")
    private int fileMaxRows;

    /**
     * The empty default turns into null for an Integer field when the property is unset, which
     * getMaxTries reports as Optional.empty().
     */
    @Value("${mirror.azure_storage.http.maxTries:}")
    private Integer maxTries;

    /**
     * Filled only through setTryTimeoutInSeconds; stays empty when the timeout property is unset.
     */
    private Optional<Duration> tryTimeoutInSeconds = Optional.empty();

    @Value("${mirror.azure_storage.endpointUrl:}")
    private String endpointUrlTemplate;

    @Value("${mirror.azure_storage.blobUrl:}")
    private String blobUrlTemplate;

    @Value("${mirror.azure_storage.fabricEndpoint:}")
    private String fabricEndpoint;

    /**
     * Uses the mirror.cloudStorage.local.useCompression key and defaults to true when it is
     * absent.
     */
    @Value("${mirror.cloudStorage.local.useCompression:true}")
    private boolean useCompression;

    @Value("${mirror.azure_storage.deleteBatchSize}")
    private int deleteBatchSize;

    @Override
    public int getFileMaxRows() {
        return fileMaxRows;
    }

    @Override
    public boolean useCompression() {
        return useCompression;
    }

    @Override
    public String getAccountName() {
        return dynamicDatabaseProperties.getProperty("mirror.azure_storage.accountName");
    }

    @Override
    public String getAccountKey() {
        return dynamicDatabaseProperties.getProperty("mirror.azure_storage.accountKey");
    }

    @Override
    public String getTenantId() {
        return dynamicDatabaseProperties.getProperty("mirror.azure_storage.tenantId");
    }

    @Override
    public String getSasToken() {
        return dynamicDatabaseProperties.getProperty("mirror.azure_storage.sasToken");
    }

    @Override
    public String getClientId() {
        return dynamicDatabaseProperties.getProperty("mirror.azure_storage.clientId");
    }

    @Override
    public String getClientSecret() {
        return dynamicDatabaseProperties.getProperty("mirror.azure_storage.clientSecret");
    }

    @Override
    public String getEndpoint() {
        if (isFabric()) {
            return fabricEndpoint;
        }

        return endpointUrlTemplate.replace("{accountName}", getAccountName());
    }

    /**
     * Substitutes both placeholders in turn; in Fabric mode it returns the same value as
     * getEndpoint, ignoring the container name.
     */
    @Override
    public String getBlobUrl() {
        if (isFabric()) {
            return fabricEndpoint;
        }

        return blobUrlTemplate
                .replace("{accountName}", getAccountName())
                .replace("{containerName}", getContainerName());
    }

    @Override
    public String getContainerName() {
        return dynamicDatabaseProperties.getProperty("mirror.azure_storage.containerName");
    }

    @Override
    public String getManagedIdentityClientId() {
        return dynamicDatabaseProperties.getProperty("mirror.azure_storage.managedIdentityClientId");
    }

    @Override
    public String getWorkspace() {
        return dynamicDatabaseProperties.getProperty("mirror.azure_storage.workspace");
    }

    @Override
    public String getLakehouse() {
        // Empty string rather than null when unset, as with getLakehouseDir.
        return dynamicDatabaseProperties.getProperty("mirror.azure_storage.lakehouse", "");
    }

    @Override
    public String getLakehouseDir() {
        return dynamicDatabaseProperties.getProperty("mirror.azure_storage.lakehouseDir", "");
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
     * Converts whole seconds to a Duration, e.g. 30 becomes a 30-second Optional; an unset
     * property arrives as null and leaves the Optional empty.
     */
    @Value("${mirror.azure_storage.http.tryTimeoutInSeconds:}")
    public void setTryTimeoutInSeconds(Integer tryTimeoutInSeconds) {
        if (tryTimeoutInSeconds == null) {
            this.tryTimeoutInSeconds = Optional.empty();
        }

        else {
            this.tryTimeoutInSeconds = Optional.of(Duration.ofSeconds(tryTimeoutInSeconds));
        }
    }

    /**
     * Defaults to OAUTH in Fabric mode and ACCESS_KEY otherwise. The stored code is parsed with
     * valueOf, so the default's getCode() must equal an enum constant name, and an unknown stored
     * name throws IllegalArgumentException. A parsed choice outside the current mode's allowed set
     * is replaced by the default; for example, a choice valid only for plain Azure becomes OAUTH
     * while isFabric is true.
     */
    @Override
    public AzureAuthenticationChoice getAuthenticationChoice()  {
        AzureAuthenticationChoice defaultChoice = isFabric() ? AzureAuthenticationChoice.OAUTH : AzureAuthenticationChoice.ACCESS_KEY;
        AzureAuthenticationChoice azureAuthenticationChoice = AzureAuthenticationChoice.valueOf(dynamicDatabaseProperties.getProperty("mirror.azure_storage.authenticationChoice", defaultChoice.getCode()));

        if (
                (isFabric() && !AzureAuthenticationChoice.fabricAuthenticationChoices().contains(azureAuthenticationChoice))
                ||
                (!isFabric() && !AzureAuthenticationChoice.azureAuthenticationChoices().contains(azureAuthenticationChoice))
        ) {
            azureAuthenticationChoice = defaultChoice;
        }

        return azureAuthenticationChoice;
    }

    /**
     * Fixed value, independent of getAuthenticationChoice and of Fabric mode.
     */
    @Override
    public StorageAuthentication storageAuthentication() {
        return StorageAuthentication.STORAGE_ACCOUNT_KEY;
    }

    @Override
    public int batchDeleteSize() {
        return deleteBatchSize;
    }

    /**
     * Three states. Fabric forces true, an unset or empty property gives empty, and otherwise
     * Boolean.parseBoolean yields true only for "true" in any letter case, so "yes" gives false.
     */
    @Override
    public Optional<Boolean> useHierarchicalNamespace() {
        if (isFabric()) {
            return Optional.of(true);
        }

        String value = dynamicDatabaseProperties.getProperty("mirror.azure_storage.useHierarchicalNamespace");

        if (value == null || value.isEmpty()) {
            return Optional.empty();
        }

        return Optional.of(Boolean.parseBoolean(value));
    }

    /**
     * Read from the dynamic properties on every call and false when unset; several other getters
     * branch on it, so its value can differ between calls if the properties change.
     */
    @Override
    public boolean isFabric() {
        return dynamicDatabaseProperties.getBooleanProperty("mirror.azure_storage.isFabric", false);
    }

    /**
     * Always false here, whatever isFabric returns.
     */
    @Override
    public boolean isFabricWarehouse() {
        return false;
    }

}
