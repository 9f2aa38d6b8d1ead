/*
 * Declares the GCP settings (project, bucket, credentials, retry limits and failure policy) on top
 * of the shared cloud storage configuration.
 */
package com.lordeTia.mirrordb.cloudstorage.impl.gcp;

import com.lordeTia.mirrordb.cloudstorage.CloudStorageConfig;

import java.io.InputStream;
import java.util.Optional;

public interface GcpStorageConfig extends CloudStorageConfig {

    String projectId();

    String blobUrl();

    String bucketName();

    /**
     * Empty keeps the client library's default.
     */
    Optional<Integer> getMaxTries();

    Optional<Integer> getTryTimeoutInSeconds();

    InputStream serviceAccountKey();

    String serviceAccountKeyAsString();

    boolean failIfInitializationFails();
}
