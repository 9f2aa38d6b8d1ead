/*
 * Reads a single blob from a container. It maps the cloud path to its storage path, gives the
 * caller a FileInfo holding an open stream and the path's content type, and closes the stream
 * after the callback returns. A missing blob yields a not-found result instead of an error.
 */
package com.lordeTia.mirrordb.cloudstorage.impl.azure;

import com.azure.storage.blob.BlobClient;
import com.azure.storage.blob.BlobContainerClient;
import com.lordeTia.mirrordb.cloudstorage.CloudPath;
import com.lordeTia.mirrordb.cloudstorage.CloudStorage;
import com.lordeTia.mirrordb.intermediaryFile.naming.StoragePath;
import com.lordeTia.service.LordeTiaException;

import java.io.InputStream;
import java.util.function.Consumer;

public class BlobContainerOperations {
    private final BlobContainerClient blobContainerClient;
    private final StoragePath storagePath;

    public BlobContainerOperations(BlobContainerClient blobContainerClient, StoragePath storagePath) {
        this.blobContainerClient = blobContainerClient;
        this.storagePath = storagePath;
    }

    public CloudStorage.ReadFileResult readFile(CloudPath path, Consumer<CloudStorage.FileInfo> callback) {
        BlobClient blobClient = blobContainerClient.getBlobClient(storagePath.path(path));

        // The existence check costs an extra request, and lets a missing blob return fileNotFound
        // instead of failing in openInputStream.
        if (!blobClient.exists()) {
            return CloudStorage.ReadFileResult.fileNotFound();
        } else {
            // The stream is closed when the callback returns, so the callback must finish reading
            // it before returning.
            try (InputStream inputStream = blobClient.openInputStream()) {
                callback.accept(new CloudStorage.FileInfo(inputStream, path.getContentType()));
            } catch (Exception exc) {
                throw new LordeTiaException("Failed to read file: " + storagePath.path(path.toString()),
                    exc);
            }

            return CloudStorage.ReadFileResult.successful();
        }
    }

}
