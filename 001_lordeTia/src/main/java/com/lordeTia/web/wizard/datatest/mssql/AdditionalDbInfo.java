/*
 * Immutable holder for three storage-related strings: an endpoint URL, a blob URL and an auth
 * type, set once through the constructor and read back through the getters.
 */
package com.lordeTia.web.wizard.datatest.mssql;

public class AdditionalDbInfo {
    private final String storageEndpointUrl;
    private final String storageBlobUrl;
    private final String storageAuthType;

    /**
     * Delegates with empty strings for all three fields, so the getters of a default instance
     * return empty strings rather than null.
     */
    public AdditionalDbInfo() {
        this("", "", "");
    }

    public AdditionalDbInfo(String storageEndpointUrl, String storageBlobUrl, String storageAuthType) {
        this.storageEndpointUrl = storageEndpointUrl;
        this.storageBlobUrl = storageBlobUrl;
        this.storageAuthType = storageAuthType;
    }

    public String getStorageEndpointUrl() {
        return storageEndpointUrl;
    }

    public String getStorageBlobUrl() {
        return storageBlobUrl;
    }

    public String getStorageAuthType() {
        return storageAuthType;
    }
}
