/*
 * Read-only settings for Azure storage that extend CloudStorageConfig. In the shown code they
 * supply the credentials for each authentication choice and the endpoint and blob URL. They also
 * supply the workspace, which replaces the container name when isFabric is true. The optional max
 * tries and try timeout fall back to SDK defaults when empty, or to 2 retries for managed
 * identity.
 */
package com.lordeTia.mirrordb.cloudstorage.impl.azure;

import com.lordeTia.mirrordb.StorageAuthentication;
import com.lordeTia.mirrordb.cloudstorage.CloudStorageConfig;
import com.lordeTia.web.wizard.form.AzureAuthenticationChoice;

import java.time.Duration;
import java.util.Optional;

public interface AzureStorageConfig extends CloudStorageConfig {

    String getAccountName();

    String getAccountKey();

    String getTenantId();

    String getSasToken();

    String getClientId();

    String getClientSecret();

    String getEndpoint();

    String getBlobUrl();

    String getContainerName();

    String getManagedIdentityClientId();

    String getWorkspace();

    String getLakehouse();

    String getLakehouseDir();

    Optional<Integer> getMaxTries();

    Optional<Duration> getTryTimeout();

    StorageAuthentication storageAuthentication();

    AzureAuthenticationChoice getAuthenticationChoice();

    int batchDeleteSize();

    Optional<Boolean> useHierarchicalNamespace();

    boolean isFabric();

    boolean isFabricWarehouse();

}
