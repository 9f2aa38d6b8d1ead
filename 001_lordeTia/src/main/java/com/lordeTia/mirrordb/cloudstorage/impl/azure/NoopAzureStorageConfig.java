/*
 * Supplies a stand-alone AzureStorageConfig with no account, container or credentials: connection
 * values are null, tenant, client, workspace and lakehouse values are empty strings, and optional
 * settings are empty. It reports no authentication, no Fabric, and no hierarchical namespace. With
 * this config, DelegatingAzureCloudStorage chooses blob storage without probing, and
 * AzureStoragePath uses names unchanged.
 */
package com.lordeTia.mirrordb.cloudstorage.impl.azure;

import com.lordeTia.mirrordb.StorageAuthentication;
import com.lordeTia.web.wizard.form.AzureAuthenticationChoice;

import java.time.Duration;
import java.util.Optional;

public class NoopAzureStorageConfig implements AzureStorageConfig {
    @Override
    public String getAccountName() {
        return null;
    }

    @Override
    public String getAccountKey() {
        return null;
    }

    @Override
    public String getTenantId() {
        return "";
    }

    @Override
    public String getSasToken() {
        return null;
    }

    @Override
    public String getClientId() {
        return "";
    }

    @Override
    public String getClientSecret() {
        return "";
    }

    @Override
    public String getEndpoint() {
        return null;
    }

    @Override
    public String getBlobUrl() {
        return null;
    }

    @Override
    public String getContainerName() {
        return null;
    }

    @Override
    public String getManagedIdentityClientId() {
        return null;
    }

    @Override
    public String getWorkspace() {
        return "";
    }

    @Override
    public String getLakehouse() {
        return "";
    }

    @Override
    public String getLakehouseDir() {
        return "";
    }

    @Override
    public int getFileMaxRows() {
        // Zero rows per file; how callers treat a zero limit is decided by them.
        return 0;
    }

    @Override
    public boolean useCompression() {
        // Compression stays on by default even with no storage configured.
        return true;
    }

    @Override
    public Optional<Integer> getMaxTries() {
        return Optional.empty();
    }

    @Override
    public Optional<Duration> getTryTimeout() {
        return Optional.empty();
    }

    @Override
    public AzureAuthenticationChoice getAuthenticationChoice() {
        return null;
    }

    @Override
    public int batchDeleteSize() {
        // 256 files per batch delete.
        return 256;
    }

    @Override
    public Optional<Boolean> useHierarchicalNamespace() {
        // A present false, not empty, so callers skip any hierarchical namespace check.
        return Optional.of(false);
    }

    @Override
    public StorageAuthentication storageAuthentication() {
        return StorageAuthentication.NONE;
    }

    @Override
    public boolean isFabric() {
        return false;
    }

    @Override
    public boolean isFabricWarehouse() {
        return false;
    }
}
