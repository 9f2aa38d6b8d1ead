/*
 * Implements the project's cloud storage interface over one Azure Blob container without a
 * hierarchical namespace, treating "/"-separated name prefixes as directories. Listing, deleting
 * and moving go through the container client with an optional per-try timeout, and most of these
 * operations run inside call, which adds a hint about Hierarchical Namespace to matching Azure
 * errors. Row counts are kept as blob metadata under the attributeRows key: upload writes them and
 * delete reads them back. Bulk deletes use the batch client when rows are not counted and per-blob
 * deletes otherwise, and moves are a server-side copy, a wait for it to finish, then removal of
 * the source.
 */
package com.lordeTia.mirrordb.cloudstorage.impl.azure;

import com.azure.core.http.rest.PagedIterable;
import com.azure.core.util.polling.SyncPoller;
import com.azure.storage.blob.BlobClient;
import com.azure.storage.blob.BlobContainerClient;
import com.azure.storage.blob.batch.BlobBatchClient;
import com.azure.storage.blob.models.BlobCopyInfo;
import com.azure.storage.blob.models.BlobItem;
import com.azure.storage.blob.models.BlobProperties;
import com.azure.storage.blob.models.BlobStorageException;
import com.azure.storage.blob.models.ListBlobsOptions;
import com.lordeTia.mirrordb.cloudstorage.CloudPath;
import com.lordeTia.mirrordb.cloudstorage.CloudStorage;
import com.lordeTia.mirrordb.cloudstorage.Directory;
import com.lordeTia.mirrordb.cloudstorage.UploadResult;
import com.lordeTia.mirrordb.cloudstorage.impl.FileNameUtils;
import com.lordeTia.mirrordb.cloudstorage.impl.InterruptionChecker;
import com.lordeTia.mirrordb.intermediaryFile.naming.StoragePath;
import com.lordeTia.service.LordeTiaException;
import com.lordeTia.service.mirror.Counts;
import com.lordeTia.service.mirror.errors.mirrorDb.AzureHierarchicalNamespaceError;
import com.lordeTia.util.lang.NumberUtils;

import java.io.FileInputStream;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

public class AzureBlobCloudStorage implements CloudStorage {
    private final AzureStorageBatchDelete azureStorageBatchDelete;
    private final String blobUrl;
    private final BlobContainerClient blobContainerClient;
    private final BlobContainerOperations blobContainerOperations;
    private final InterruptionChecker interruptionChecker;
    private final Duration timeout;

    public AzureBlobCloudStorage(
        BlobContainerClient blobContainerClient,
        BlobContainerOperations blobContainerOperations, BlobBatchClient blobBatchClient, String blobUrl,
        AzureStorageConfig azureStorageConfig, InterruptionChecker interruptionChecker, StoragePath storagePath
    ) {
        this.blobContainerClient = blobContainerClient;
        this.blobContainerOperations = blobContainerOperations;
        // The batch helper gets its batch size from the config and the same container URL used to
        // build file URLs here.
        this.azureStorageBatchDelete = new AzureStorageBatchDelete(blobBatchClient, blobUrl, azureStorageConfig.batchDeleteSize());
        this.blobUrl = blobUrl;
        this.interruptionChecker = interruptionChecker;
        // With no configured try timeout this stays null, and null is what the listing and copy
        // calls then receive.
        timeout = azureStorageConfig.getTryTimeout().orElse(null);
    }

    @Override
    public CloudStorage.ReadFileResult readFile(CloudPath path, Consumer<CloudStorage.FileInfo> callback) {
        return blobContainerOperations.readFile(path, callback);
    }

    @Override
    public String getName() {
        return "Azure (hierarchical namespace disabled)";
    }

    @Override
    public void callApi() {
        // The SDK's paged listing is lazy, so hasNext is what actually sends the request; a page
        // size of one keeps this connectivity check to a single small response.
        call(() -> {
            final var listBlobsOptions = new ListBlobsOptions()
                .setMaxResultsPerPage(1);
            blobContainerClient.listBlobs(listBlobsOptions, timeout).iterator().hasNext();
            return null;
        });
    }

    @Override
    public UploadResult upload(Path path, Long rowCount, String fileNameInCloud) {
        // This method is not wrapped in call, so every failure, including a missing file, is
        // rethrown as a LordeTiaException.
        try {
            var blobClient = blobContainerClient.getBlobClient(fileNameInCloud);
            try (var fis = new FileInputStream(path.toFile())) {
                // No metadata map is built when rowCount is null; otherwise, for example, 42 rows
                // becomes the entry sm_rows=42.
                var metadata = rowCount != null ? Map.of(attributeRows(), rowCount.toString()) : null;
                // Passing true overwrites an existing blob of the same name.
                blobClient.upload(fis, true);
                blobClient.setMetadata(metadata);
                return new UploadResult(blobUrl + "/" + fileNameInCloud, fileNameInCloud);
            }
        } catch (Exception e) {
            throw new LordeTiaException("Failed to upload file to Azure storage.", e);
        }
    }

    @Override
    public CloudStorage.SingleFileDeletedResult delete(String path, CloudStorage.DeleteCountConfig deleteCountConfig) {
        return call(() -> {
            final var blobClient = blobContainerClient.getBlobClient(path);
            Counts counts = Counts.ZERO;
            // Reading properties costs an extra request, so it happens only when rows must be
            // counted; a missing or unparsable row value counts as zero.
            if (deleteCountConfig == CloudStorage.DeleteCountConfig.COUNT_ROWS) {
                final var properties = blobClient.getProperties();
                if (properties != null && properties.getMetadata() != null) {
                    var rowCountStr = properties.getMetadata().get(attributeRows());
                    counts = Counts.newWithDeletedCount(NumberUtils.parseIntegerOrGetZero(rowCountStr));
                }
            }
            // The row count from metadata is reported even if deleteIfExists finds nothing to
            // delete; callers such as deleteByPrefix add it only when deleted is true.
            var deleted = blobClient.deleteIfExists();
            return new CloudStorage.SingleFileDeletedResult(deleted, counts);
        });
    }

    @Override
    public CloudStorage.DeleteResult deleteIf(Predicate<String> filter, CloudStorage.DeleteCountConfig deleteCountConfig) {
        return deleteByPrefix("", filter, CloudStorage.DeleteOptions.from(deleteCountConfig));
    }

    @Override
    public CloudStorage.DeleteResult deleteByPrefix(String prefix, CloudStorage.DeleteCountConfig deleteCountConfig) {
        return deleteByPrefix(prefix, it -> true, CloudStorage.DeleteOptions.from(deleteCountConfig));
    }

    @Override
    public CloudStorage.DeleteResult deleteIf(Predicate<String> filter, CloudStorage.DeleteOptions deleteOptions) {
        return deleteByPrefix("", filter, deleteOptions);
    }

    @Override
    public void withFiles(CloudStorage.WithFileCallback callback) {
        withFiles("", callback);
    }

    private CloudStorage.DeleteResult deleteByPrefix(String prefix, Predicate<String> filter, CloudStorage.DeleteOptions deleteOptions) {
        CloudStorage.DeleteCountConfig deleteCountConfig = deleteOptions.deleteCountConfig();
        // The listing prefix is the directory part of the given prefix; the full prefix is checked
        // afterwards by the item filter.
        var dir = Directory.extractFromPath(prefix);
        return call(() -> {
            long deletedCount = 0;
            Counts counts = Counts.ZERO;
            // Virtual directory entries returned by a hierarchical listing are skipped, and names
            // must start with the full prefix and pass the caller's filter.
            Predicate<BlobItem> blobItemFilter =
                ((Predicate<BlobItem>) it -> !it.isPrefix())
                .and(it -> FileNameUtils.startsWith(it.getName(), prefix))
                .and(it -> filter.test(it.getName()));

            PagedIterable<BlobItem> blobItems;
            if (deleteOptions.recursive()) {
                blobItems = blobContainerClient.listBlobs(listBlobsOptions(dir.path()), timeout);
            } else {
                // A trailing slash is added so the delimiter listing returns only the direct
                // children of that directory, for example "a/b" becomes "a/b/"; a null or empty
                // path is left as is and lists from the container root.
                var hierarchyPrefix = dir.path() == null || dir.path().isEmpty() || dir.path().endsWith("/") ? dir.path() : dir.path() + "/";
                blobItems = blobContainerClient.listBlobsByHierarchy("/", listBlobsOptions(hierarchyPrefix), timeout);
            }

            // Without row counting, blobs go to the batch deleter and its returned count becomes
            // the deleted count; with counting, each matching blob goes through delete so its
            // metadata can be read.
            if (deleteCountConfig == CloudStorage.DeleteCountConfig.DO_NOT_COUNT_ROWS) {
                deletedCount = azureStorageBatchDelete.deleteBlobsInBatches(blobItems, blobItemFilter);
                counts = Counts.newWithDeletedCount(deletedCount);
            } else {
                for (var blobItem : AzureSdkUtils.blobIterable(blobItems)) {
                    if (blobItemFilter.test(blobItem)) {
                        // This nested call runs inside the outer call, so a hierarchical-namespace
                        // error gets the hint added once and then passes through the outer handler
                        // unchanged.
                        CloudStorage.SingleFileDeletedResult result = delete(blobItem.getName(), deleteCountConfig);
                        if (result.deleted()) {
                            counts = counts.add(result.rowsDeleted());
                            deletedCount += 1;
                        }
                    }
                }
            }
            return new CloudStorage.DeleteResult(deletedCount, counts);
        });
    }

    @Override
    public void withFiles(String prefix, CloudStorage.WithFileCallback callback) {
        call(() -> {
            Predicate<BlobItem> blobItemFilter =
                ((Predicate<BlobItem>) it -> !it.isPrefix())
                .and(it -> FileNameUtils.startsWith(it.getName(), prefix));
            // The listing uses the prefix as given; the filter drops directory entries and
            // rechecks the prefix with FileNameUtils.startsWith.
            PagedIterable<BlobItem> blobItems = blobContainerClient.listBlobs(listBlobsOptions(prefix), timeout);
            AzureSdkUtils.blobStream(blobItems, blobItemFilter)
                .forEach(pathItem -> callback.accept(pathItem.getName(), blobUrl + "/" + pathItem.getName()));
            return null;
        });
    }

    @Override
    public void withFilesAndDirs(String prefix, CloudStorage.WithFileCallback callback) {
        // Directories here exist only as name prefixes, so listing files and directories is the
        // same as listing files.
        withFiles(prefix, callback);
    }

    @Override
    public CloudStorage.MoveFileResult moveFile(CloudPath source, CloudPath destination) {
        return call(() -> {
            try {
                final var blobClient = blobContainerClient.getBlobClient(source.path());
                var newBlobClient = blobContainerClient.getBlobClient(destination.toString());
                // The copy runs on the service side from the source blob URL, and the poller is
                // awaited with the interruption checker.
                SyncPoller<BlobCopyInfo, Void> copyBlobPoller = newBlobClient.beginCopy(blobClient.getBlobUrl(), timeout);
                var successfullyCopied = AzureSdkUtils.waitForCompletion(copyBlobPoller, interruptionChecker);
                if (!successfullyCopied) {
                    // A failed copy removes any partial destination blob before throwing, and the
                    // source is deleted only after a successful copy.
                    newBlobClient.deleteIfExists();
                    throw new LordeTiaException("Failed to copy file in Azure from '" + blobClient.getBlobName() + "' to '" + destination + "'.");
                }
                blobClient.deleteIfExists();
            } catch (BlobStorageException e) {
                // A 404 from any step in the block, including the copy, is reported as a missing
                // source rather than thrown.
                if (e.getStatusCode() == 404) {
                    return CloudStorage.MoveFileResult.sourceDoesNotExist(source.toString());
                }
                throw e;
            }
            return CloudStorage.MoveFileResult.SUCCESS;
        });
    }

    @Override
    public boolean fileWithPrefixExists(final String prefix) {
        return call(() -> {
            final var subDir = Directory.extractFromPath(prefix);
            final var prefixToUse = prefix != null ? prefix : "";
            final var listBlobsOptions = new ListBlobsOptions();
            // A page size of one keeps each request small, but the stream below still fetches
            // further pages until a match is found or the listing ends.
            listBlobsOptions.setMaxResultsPerPage(1);
            listBlobsOptions.setPrefix(subDir.path());

            PagedIterable<BlobItem> blobItems = blobContainerClient.listBlobs(listBlobsOptions, timeout);
            Optional<BlobItem> first;
            try {
                first = blobItems.stream()
                    .filter(it -> it.getName() != null)
                    .filter(it -> !it.getName().equals(subDir.path() + "/"))
                    .filter(it -> it.getName().startsWith(prefixToUse))
                    .findFirst();
            } catch (BlobStorageException e) {
                // A 404 while listing is treated as no matching file.
                if(e.getStatusCode() == 404) {
                    first = Optional.empty();
                } else {
                    throw e;
                }
            }
            return first.isPresent();
        });
    }

    @Override
    public void moveFiles(String sourcePrefix, String targetPrefix) {
        call(() -> {
            // Both prefixes must end with "/"; each blob's name has the source prefix swapped for
            // the target, so "in/x/y.csv" moved from "in/" to "out/" becomes "out/x/y.csv".
            if (sourcePrefix.endsWith("/") && targetPrefix.endsWith("/")) {
                AzureSdkUtils.blobStream(blobContainerClient.listBlobs(listBlobsOptions(sourcePrefix), timeout))
                    .forEach(blobItem -> {
                        var blobClient = blobContainerClient.getBlobClient(blobItem.getName());
                        var filePath = targetPrefix + blobItem.getName().substring(sourcePrefix.length());
                        var newBlobClient = blobContainerClient.getBlobClient(filePath);
                        SyncPoller<BlobCopyInfo, Void> copyBlobPoller = newBlobClient.beginCopy(blobClient.getBlobUrl(), timeout);
                        var successfullyCopied = AzureSdkUtils.waitForCompletion(copyBlobPoller, interruptionChecker);
                        if (!successfullyCopied) {
                            newBlobClient.deleteIfExists();
                            // This exception stops the forEach, so blobs already processed stay at
                            // the target while the remaining ones stay at the source.
                            throw new LordeTiaException("Failed to copy file in Azure from '" + blobItem.getName() + "' to '" + filePath + "'.");
                        }
                        blobClient.deleteIfExists();
                    });
                return null;
            } else {
                throw new LordeTiaException("Cannot move files! Only dirs are supported.");
            }
        });
    }

    @Override
    public String containerUrl() {
        return blobUrl;
    }

    @Override
    public String containerUrl(String fileName) {
        return blobUrl + "/" + fileName;
    }

    @Override
    public String attributeRows() {
        return "sm_rows";
    }

    @Override
    public boolean supportsDirectories() {
        // Directories exist only as name prefixes, so the API has no call to create one, hence
        // apiCanCreateDirectories returns false.
        return true;
    }

    @Override
    public boolean apiCanCreateDirectories() {
        return false;
    }

    private ListBlobsOptions listBlobsOptions(String dir) {
        // Listings fetch up to 1,000 items per page, and a null directory becomes the empty
        // prefix, which lists the whole container.
        return new ListBlobsOptions()
            .setMaxResultsPerPage(1_000)
            .setPrefix(dir != null ? dir : "");
    }

    private <T> T call(Supplier<T> supplier) {
        try {
            return supplier.get();
        } catch (Exception e) {
            // Only errors recognised as the hierarchical namespace case are wrapped with the
            // portal hint; every other exception is rethrown unchanged, which compiles because the
            // supplier cannot throw checked exceptions.
            if (AzureHierarchicalNamespaceError.isThisError(e)) {
                throw new LordeTiaException(e.getMessage() + ". Please check if Hierarchical Namespace is enabled in Azure Portal.", e);
            }
            throw e;
        }
    }
}
