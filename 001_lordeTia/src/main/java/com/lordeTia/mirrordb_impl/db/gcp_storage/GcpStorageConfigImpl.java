/*
 * Exposes Google Cloud Storage settings: bucket name and service account key come from
 * DynamicDatabaseProperties on each call, while row limit, retry count, timeout, compression and
 * the initialization flag are injected by Spring. The project id is not stored on its own but
 * parsed out of the service account key JSON.
 */
package com.lordeTia.mirrordb_impl.db.gcp_storage;

import com.google.gson.Gson;
import com.lordeTia.mirrordb.DynamicDatabaseProperties;
import com.lordeTia.mirrordb.cloudstorage.impl.gcp.GcpStorageConfig;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

@SuppressWarnings("unused")
public class GcpStorageConfigImpl implements GcpStorageConfig {

    @Autowired
    private DynamicDatabaseProperties dynamicDatabaseProperties;

    @Value("${mirror.gcp_storage.fileMaxRows}")
    private int fileMaxRows;

    @Value("${mirror.gcp_storage.http.maxTries:}")
    private Integer maxTries;
    @Value("${mirror.gcp_storage.http.tryTimeoutInSeconds:}")
    private Integer tryTimeoutInSeconds;
    @Value("${mirror.gcp_storage.failIfInitializationFails:}")
    private boolean failIfInitializationFails;

    @Value("${mirror.cloudStorage.local.useCompression:true}")
    private boolean useCompression;

    @Override
    public int getFileMaxRows() {
        return fileMaxRows;
    }

    @Override
    public boolean useCompression() {
        return useCompression;
    }

    /**
     * Parses the key JSON into a map and reads project_id; a missing field gives "", and any parse
     * or null failure, such as an empty stored key, is caught and also gives "".
     */
    @Override
    public String projectId() {
        try {
            Map<String, String> map = new Gson().fromJson(serviceAccountKeyAsString(), Map.class);
            return map.getOrDefault("project_id", "");
        } catch (Exception ex) {
            return "";
        }
    }

    @Override
    public String blobUrl() {
        return null;
    }

    @Override
    public String bucketName() {
        return dynamicDatabaseProperties.getProperty("mirror.gcp_storage.bucketName");
    }

    @Override
    public Optional<Integer> getMaxTries() {
        // ofNullable maps an unset retry property, left null by the empty default, to an empty
        // Optional.
        return Optional.ofNullable(maxTries);
    }

    @Override
    public Optional<Integer> getTryTimeoutInSeconds() {
        return Optional.ofNullable(tryTimeoutInSeconds);
    }

    /**
     * Builds a new stream from the key's UTF-8 bytes on each call, so every caller gets its own
     * stream positioned at the start.
     */
    @Override
    public InputStream serviceAccountKey() {
        return new ByteArrayInputStream(serviceAccountKeyAsString().getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public String serviceAccountKeyAsString() {
        return dynamicDatabaseProperties.getProperty("mirror.gcp_storage.serviceAccountKey", "");
    }

    @Override
    public boolean failIfInitializationFails() {
        return failIfInitializationFails;
    }
}
