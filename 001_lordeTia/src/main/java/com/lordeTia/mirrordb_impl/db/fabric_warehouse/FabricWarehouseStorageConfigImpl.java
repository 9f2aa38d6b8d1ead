/*
 * Supplies storage settings for a Fabric warehouse mirror through the AzureStorageConfig contract.
 * Tenant, client credentials, workspace, lakehouse and authentication choice are read from
 * DynamicDatabaseProperties on every call. The row limit, retry settings, endpoint and delete
 * batch size are injected once by Spring from property placeholders. The account name, account
 * key, SAS token and container name getters throw LordeTiaException, and isFabric and
 * isFabricWarehouse both report true. Compression is off, hierarchical namespace is on and storage
 * authentication is NONE.
 */
package com.lordeTia.mirrordb_impl.db.fabric_warehouse;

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
public class FabricWarehouseStorageConfigImpl implements AzureStorageConfig {

    @Autowired
    private DynamicDatabaseProperties dynamicDatabaseProperties;

    @Value("${mirror.fabric_warehouse.fileMaxRows}")
    private int fileMaxRows;

    /**
     * The empty default after the colon lets Spring leave this null when the property is unset,
     * which getMaxTries turns into an empty Optional.
     */
    @Value("${mirror.fabric_warehouse.http.maxTries:}")
    private Integer maxTries;
    /**
     * Filled only through setTryTimeoutInSeconds, which Spring calls with the placeholder value;
     * it stays empty when no timeout is configured.
     */
    private Optional<Duration> tryTimeoutInSeconds = Optional.empty();
    @Value("${mirror.fabric_warehouse.fabricEndpoint:}")
    private String fabricEndpoint;
    @Value("${mirror.fabric_warehouse.deleteBatchSize}")
    private int deleteBatchSize;

    @Override
    public String getAccountName() {
        throw new LordeTiaException("Cannot get account name - Fabric warehouse does not support it.");
    }

    @Override
    public String getAccountKey() {
        throw new LordeTiaException("Cannot get account key - Fabric warehouse does not support it.");
    }

    @Override
    public String getTenantId() {
        return dynamicDatabaseProperties.getProperty("mirror.fabric_warehouse.tenantId");
    }

    @Override
    public String getSasToken() {
        throw new LordeTiaException("Cannot get SAS token - Fabric warehouse does not support it.");
    }

    @Override
    public String getClientId() {
        return dynamicDatabaseProperties.getProperty("mirror.fabric_warehouse.clientId");
    }

    @Override
    public String getClientSecret() {
        return dynamicDatabaseProperties.getProperty("mirror.fabric_warehouse.clientSecret");
    }

    /**
     * The same injected endpoint serves as both endpoint and blob URL; with the property unset
     * both return the empty default string.
     */
    @Override
    public String getEndpoint() {
        return fabricEndpoint;
    }

    @Override
    public String getBlobUrl() {
        return fabricEndpoint;
    }

    @Override
    public String getContainerName() {
        throw new LordeTiaException("Cannot get Fabric container name - Fabric warehouse does not support it.");
    }

    @Override
    public String getManagedIdentityClientId() {
        return "";
    }

    @Override
    public String getWorkspace() {
        return dynamicDatabaseProperties.getProperty("mirror.fabric_warehouse.workspace");
    }

    /**
     * The two-argument lookup supplies "" when no lakehouse is stored, whereas the workspace
     * lookup above passes no default.
     */
    @Override
    public String getLakehouse() {
        return dynamicDatabaseProperties.getProperty("mirror.fabric_warehouse.lakehouse", "");
    }

    @Override
    public String getLakehouseDir() {
        return dynamicDatabaseProperties.getProperty("mirror.fabric_warehouse.lakehouseDir", "");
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
     * The stored value, or OAUTH's code when none is stored, goes to Enum.valueOf, which matches
     * constant names; a value naming no constant throws IllegalArgumentException.
     */
    @Override
    public AzureAuthenticationChoice getAuthenticationChoice() {
        return AzureAuthenticationChoice.valueOf(
            dynamicDatabaseProperties.getProperty("mirror.fabric_warehouse.authenticationChoice", AzureAuthenticationChoice.OAUTH.getCode()));
    }

    @Override
    public StorageAuthentication storageAuthentication() {
        return StorageAuthentication.NONE;
    }

    @Override
    public int batchDeleteSize() {
        return deleteBatchSize;
    }

    /**
     * Fixed at true whatever the properties hold, while the Synapse config reads this flag from
     * the store.
     */
    @Override
    public Optional<Boolean> useHierarchicalNamespace() {
        return Optional.of(true);
    }

    @Override
    public boolean isFabric() {
        return true;
    }

    @Override
    public boolean isFabricWarehouse() {
        return true;
    }

    /**
     * Converts whole seconds to a Duration, so 30 becomes a 30-second Duration; a null from the
     * empty placeholder default resets the timeout to empty.
     */
    @Value("${mirror.fabric_warehouse.http.tryTimeoutInSeconds:}")
    public void setTryTimeoutInSeconds(Integer tryTimeoutInSeconds) {
        if (tryTimeoutInSeconds == null) {
            this.tryTimeoutInSeconds = Optional.empty();
        } else {
            this.tryTimeoutInSeconds = Optional.of(Duration.ofSeconds(tryTimeoutInSeconds));
        }
    }
}
