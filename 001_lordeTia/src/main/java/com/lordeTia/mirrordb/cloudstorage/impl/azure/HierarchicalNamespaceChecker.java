/*
 * Finds out whether a blob container's account has a hierarchical namespace. It uploads an empty
 * file inside a probe directory and checks whether the directory then exists as a blob of its own.
 * If the probe fails it falls back to the account info, and if that also fails it throws. Probe
 * blobs are removed both before and after, and errors during cleanup are only logged.
 */
package com.lordeTia.mirrordb.cloudstorage.impl.azure;

import com.azure.storage.blob.BlobClient;
import com.azure.storage.blob.BlobContainerClient;
import com.azure.storage.blob.models.StorageAccountInfo;
import com.lordeTia.service.LordeTiaException;

import java.io.ByteArrayInputStream;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HierarchicalNamespaceChecker {
    /**
     * Fixed names mean every check in a container writes to the same two blobs, which is why
     * leftovers are deleted first.
     */
    private static final String PROBE_DIR = "___tmp-sm-probe-dir";
    private static final String PROBE_FILE = PROBE_DIR + "/sm-probe-file";

    private final Logger logger = LoggerFactory.getLogger(this.getClass());
    private final BlobContainerClient containerClient;

    public HierarchicalNamespaceChecker(BlobContainerClient containerClient){
        this.containerClient = containerClient;
    }

    public boolean usesHierarchicalNamespace(){
        /* Upload a file into a probe directory. If the directory then exists as a blob
         * of its own, the hierarchical namespace is enabled.
         *
         * On failure, fall back to the account info from the client.
         */
        try{
            // Removes blobs left by an earlier interrupted run, so an old directory blob cannot
            // make the check report true.
            cleanupProbeSilently();

            BlobClient blobClient = containerClient.getBlobClient(PROBE_FILE);

            // A zero-length upload is enough: only the implied parent directory matters.
            blobClient.upload(new ByteArrayInputStream(new byte[]{}), 0);

            BlobClient dir = containerClient.getBlobClient(PROBE_DIR);

            return dir.exists();
        }
        catch(Exception e){
            logger.info("Failed to get info whether hierarchical namespace is enabled.", e);

            // Throws only when both the probe and the account-info query fail, with the probe's
            // exception as the cause.
            return (Boolean) getUsesHierarchicalNamespaceFromAccountInfo().orElseThrow(() ->
                    new LordeTiaException("Failed to check if hierarchical namespace is enabled or not.", e));
        }
        finally {
            // cleanup
            cleanupProbeSilently();
        }
    }

    private Optional<Boolean> getUsesHierarchicalNamespaceFromAccountInfo() {
        try {
            // Query account info
            StorageAccountInfo accountInfo = containerClient.getAccountInfo(null);
            return Optional.of(accountInfo.isHierarchicalNamespaceEnabled());
        } catch (Exception e) {
            logger.info("Failed to get info whether hierarchical namespace is enabled.", e);

            return Optional.empty();
        }
    }

    private void cleanupProbeSilently(){
        try {
            BlobClient blobClient = containerClient.getBlobClient(PROBE_FILE);
            // The file is deleted before the directory, because a hierarchical namespace may
            // refuse to delete a directory that still holds files.
            blobClient.deleteIfExists();

            blobClient = containerClient.getBlobClient(PROBE_DIR);
            blobClient.deleteIfExists();
        }
        catch(Exception e){
            logger.info("Failed to get info whether hierarchical namespace is enabled.", e);
        }
    }
}
