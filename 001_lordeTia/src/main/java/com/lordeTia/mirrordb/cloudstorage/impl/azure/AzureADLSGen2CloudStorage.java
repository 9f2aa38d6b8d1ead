/*
 * Adapts an Azure Data Lake Gen2 file system with hierarchical namespace to the CloudStorage
 * contract. Uploads, deletes, listings and moves go through the Data Lake client, while reads go
 * to the blob container operations. Bulk deletes use batch deletion when no row counts are needed
 * and the store is not Fabric. Caller names are mapped to storage paths with storagePath.path, and
 * listed names are mapped back with rawPath before callbacks or filters see them. Fabric settings
 * change the container name used for renames and the URLs that are reported.
 */
package com.lordeTia.mirrordb.cloudstorage.impl.azure;

import com.azure.core.http.rest.PagedIterable;
import com.azure.core.http.rest.Response;
import com.azure.core.util.Context;
import com.azure.storage.blob.batch.BlobBatchClient;
import com.azure.storage.file.datalake.DataLakeDirectoryClient;
import com.azure.storage.file.datalake.DataLakeFileClient;
import com.azure.storage.file.datalake.DataLakeFileSystemClient;
import com.azure.storage.file.datalake.models.DataLakeStorageException;
import com.azure.storage.file.datalake.models.ListPathsOptions;
import com.azure.storage.file.datalake.models.PathItem;
import com.azure.storage.file.datalake.models.PathProperties;
import com.azure.storage.file.datalake.options.DataLakePathDeleteOptions;
import com.lordeTia.mirrordb.cloudstorage.CloudPath;
import com.lordeTia.mirrordb.cloudstorage.CloudStorage;
import com.lordeTia.mirrordb.cloudstorage.Directory;
import com.lordeTia.mirrordb.cloudstorage.UploadResult;
import com.lordeTia.mirrordb.cloudstorage.impl.FileNameUtils;
import com.lordeTia.mirrordb.intermediaryFile.naming.StoragePath;
import com.lordeTia.service.LordeTiaException;
import com.lordeTia.service.mirror.Counts;
import com.lordeTia.service.mirror.errors.mirrorDb.AzureHierarchicalNamespaceError;
import com.lordeTia.util.lang.NumberUtils;

import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

public class AzureADLSGen2CloudStorage implements CloudStorage {

    private final DataLakeFileSystemClient dataLakeFileSystemClient;
    private final AzureStorageBatchDelete azureStorageBatchDelete;
    private final String blobUrl;
    private final AzureStorageConfig azureStorageConfig;
    private final BlobContainerOperations blobContainerOperations;
    private final StoragePath storagePath;
    /**
     * Holds the Fabric lakehouse files path, or null outside Fabric; containerUrl reads it only on
     * the Fabric branch.
     */
    private final String lakehouseDirPath;
    /**
     * Holds the configured endpoint, plus "/" and the workspace for a Fabric warehouse, as the
     * base of Fabric file URLs.
     */
    private final String url;

    public AzureADLSGen2CloudStorage(DataLakeFileSystemClient dataLakeFileSystemClient,
                                     BlobContainerOperations blobContainerOperations,
                                     BlobBatchClient blobBatchClient,
                                     String blobUrl,
                                     AzureStorageConfig azureStorageConfig,
                                     StoragePath storagePath) {
        this.dataLakeFileSystemClient = dataLakeFileSystemClient;
        this.blobContainerOperations = blobContainerOperations;
        // Batch deletion gets its own client and the configured batch size; it is used only by the
        // non-counting, non-Fabric delete path.
        this.azureStorageBatchDelete = new AzureStorageBatchDelete(blobBatchClient, blobUrl, azureStorageConfig.batchDeleteSize());
        this.blobUrl = blobUrl;
        this.azureStorageConfig = azureStorageConfig;
        this.storagePath = storagePath;
        // Builds the lakehouse path, for example lakehouse "sales" (not a GUID) with lakehouseDir
        // "raw" gives "sales.lakehouse/Files/raw". A GUID lakehouse keeps its bare value, as in
        // "<guid>/Files".
        if (azureStorageConfig.isFabric()) {
            String lakehouseDirPath = azureStorageConfig.getLakehouse();
            if (azureStorageConfig.getLakehouse() != null &&
                    !AzureSdkUtils.isGuid(azureStorageConfig.getLakehouse()) &&
                    !lakehouseDirPath.endsWith(".lakehouse")) {
                lakehouseDirPath += ".lakehouse";
            }
            lakehouseDirPath += "/Files";
            // getLakehouseDir must be non-null here because isBlank is called on it; a blank value
            // leaves the path ending at "/Files".
            if (!azureStorageConfig.getLakehouseDir().isBlank()) {
                lakehouseDirPath += "/" + azureStorageConfig.getLakehouseDir();
            }
            this.lakehouseDirPath = lakehouseDirPath;
        } else {
            this.lakehouseDirPath = null;
        }
        String url = azureStorageConfig.getEndpoint();
        // With endpoint "E" and workspace "W" on a Fabric warehouse, url becomes "E/W".
        if (azureStorageConfig.isFabricWarehouse()) {
            url += "/" + azureStorageConfig.getWorkspace();
        }
        this.url = url;
    }

    @Override
    public ReadFileResult readFile(CloudPath path, Consumer<FileInfo> fileConsumer) {
        return blobContainerOperations.readFile(path, fileConsumer);
    }

    @Override
    public String getName() {
        return "Azure (hierarchical namespace enabled)";
    }

    @Override
    public void callApi() {
        // exists() serves only as a cheap request that proves the client can reach the file
        // system; its result is discarded, and failures pass through call for the namespace hint.
        call(() -> {
            dataLakeFileSystemClient.exists();
            return null;
        });
    }

    @Override
    public UploadResult upload(Path file, Long numberOfRows, String fileNameInCloud) {
        try {
            // For directory names the last character of the name is cut before createDirectory,
            // and the local file is not read.
            if (Directory.isDirectory(fileNameInCloud)) {
                dataLakeFileSystemClient.createDirectory(path(fileNameInCloud.substring(0, fileNameInCloud.length() - 1)));
            } else {
                // The row count is stored as metadata under attributeRows(), and delete reads it
                // back in COUNT_ROWS mode; a null count sends no metadata.
                Map<String, String> metadata = numberOfRows != null ? Map.of(attributeRows(), numberOfRows.toString()) : null;
                dataLakeFileSystemClient
                        .getFileClient(path(fileNameInCloud))
                        .uploadFromFileWithResponse(file.toString(),
                                null,
                                null, // content type
                                metadata,
                                null,
                                AzureSdkUtils.NO_TIMEOUT,
                                Context.NONE);
            }
            // Example: blobUrl "B", Fabric workspace "W" and mapped path "p" give "B/W/p". The
            // second value keeps the unmapped name.
            String workspace = azureStorageConfig.isFabric() ? azureStorageConfig.getWorkspace() + "/" : "";
            return new UploadResult(blobUrl + "/" + workspace + path(fileNameInCloud), fileNameInCloud);
        } catch (Exception e) {
            // Every failure here, SDK ones included, is wrapped directly without going through
            // call, so no namespace hint is added.
            throw new LordeTiaException("Failed to upload file to Azure storage.", e);
        }
    }

    @Override
    public SingleFileDeletedResult delete(String fileNameInCloud, DeleteCountConfig deleteCountConfig) {
        return call(() -> {
            // Directories are deleted non-recursively, so a non-empty one fails, and
            // rethrowDirectoryNotEmptyException handles that case; directory deletes always report
            // zero rows.
            if (Directory.isDirectory(path(fileNameInCloud))) {
                return AzureSdkUtils.rethrowDirectoryNotEmptyException(fileNameInCloud, () -> {
                    DataLakePathDeleteOptions options = new DataLakePathDeleteOptions().setIsRecursive(false);
                    Response<Boolean> response = dataLakeFileSystemClient.deleteDirectoryIfExistsWithResponse(
                            Directory.directoryPathForRequest(path(fileNameInCloud)),
                            options,
                            null,
                            Context.NONE
                    );
                    // The response value is false when the directory did not exist.
                    return new SingleFileDeletedResult(response.getValue().booleanValue(), Counts.ZERO);
                });
            } else {
                DataLakeFileClient fileClient = dataLakeFileSystemClient.getFileClient(path(fileNameInCloud));
                Counts rowsDeleted = Counts.ZERO;
                // Counting rows costs an extra getProperties request per file; missing or
                // unparsable metadata yields zero through parseIntegerOrGetZero.
                if (deleteCountConfig == DeleteCountConfig.COUNT_ROWS) {
                    PathProperties fileProperties = fileClient.getProperties();
                    if (fileProperties != null && fileProperties.getMetadata() != null) {
                        String rowsAsString = fileProperties.getMetadata().get(attributeRows());
                        rowsDeleted = Counts.newWithDeletedCount(NumberUtils.parseIntegerOrGetZero(rowsAsString));
                    }
                }
                // deleteIfExists returns false for a file that is already gone, and deleteByPrefix
                // counts only true results.
                boolean deleted = fileClient.deleteIfExists();
                return new SingleFileDeletedResult(deleted, rowsDeleted);
            }
        });
    }

    @Override
    public DeleteResult deleteIf(Predicate<String> filter, DeleteCountConfig deleteCountConfig) {
        // An empty prefix lists from the mapped root and lets the predicate alone pick the files.
        return deleteByPrefix("", filter, DeleteOptions.from(deleteCountConfig));
    }

    @Override
    public DeleteResult deleteByPrefix(String prefix, DeleteCountConfig deleteCountConfig) {
        return deleteByPrefix(prefix, it -> true, DeleteOptions.from(deleteCountConfig));
    }

    @Override
    public DeleteResult deleteIf(Predicate<String> filter, DeleteOptions deleteOptions) {
        return deleteByPrefix("", filter, deleteOptions);
    }

    /**
     * Deletes the matching files first inside call, then removes the prefix directory itself, and
     * returns the counts from the file phase only.
     */
    private DeleteResult deleteByPrefix(String prefix, Predicate<String> accept, DeleteOptions deleteOptions) {
        DeleteCountConfig deleteCountConfig = deleteOptions.deleteCountConfig();
        // The listing starts at the directory part of the mapped prefix; the filter then narrows
        // results by the exact prefix.
        Directory dir = Directory.extractFromPath(path(prefix));
        DeleteResult response = call(() -> {
            long deletedCount = 0;
            Counts rowsDeleted = Counts.ZERO;
            // The filter skips directories and tests raw names (rawPath of the listed name)
            // against the unmapped prefix and the caller's predicate, so both see the names
            // callers use.
            Predicate<PathItem> filter =
                    ((Predicate<PathItem>) (pathItem) -> !pathItem.isDirectory())
                    .and(it -> FileNameUtils.startsWith(storagePath.rawPath(it.getName()), prefix))
                    .and(it -> accept.test(storagePath.rawPath(it.getName())));
            PagedIterable<PathItem> pathItems = dataLakeFileSystemClient.listPaths(
                    listPathOptions(dir, deleteOptions.recursive()),
                    AzureSdkUtils.NO_TIMEOUT
            );
            // On the batch path the Counts value is built from the number of deleted files,
            // because no metadata is read.
            if (deleteCountConfig == DeleteCountConfig.DO_NOT_COUNT_ROWS &&
                    !azureStorageConfig.isFabric()) {
                deletedCount = azureStorageBatchDelete.deleteInBatches(pathItems, filter);
                rowsDeleted = Counts.newWithDeletedCount(deletedCount);
            } else {
                // Otherwise each matching file goes through delete, which reads row metadata when
                // COUNT_ROWS is set; only files actually deleted add to both totals.
                for (PathItem pathItem : AzureSdkUtils.iterable(pathItems)) {
                    if (filter.test(pathItem)) {
                        SingleFileDeletedResult deletedResult = delete(storagePath.rawPath(pathItem.getName()), deleteCountConfig);
                        if (deletedResult.deleted()) {
                            rowsDeleted = rowsDeleted.add(deletedResult.rowsDeleted());
                            deletedCount++;
                        }
                    }
                }
            }
            return new DeleteResult(deletedCount, rowsDeleted);
        });
        // A directory prefix is removed recursively after the file phase, which also clears
        // leftover subdirectories; on Fabric this is skipped for an empty prefix. This step runs
        // outside call.
        if (Directory.isDirectory(path(prefix))) {
            if (!azureStorageConfig.isFabric() || !prefix.isEmpty()) {
                DataLakePathDeleteOptions options = new DataLakePathDeleteOptions().setIsRecursive(true);
                dataLakeFileSystemClient.deleteDirectoryIfExistsWithResponse(
                        Directory.directoryPathForRequest(path(prefix)),
                        options,
                        null,
                        Context.NONE
                );
            }
        }
        return response;
    }

    @Override
    public void withFiles(WithFileCallback callback) {
        withFiles("", callback);
    }

    @Override
    public void withFiles(String prefix, WithFileCallback callback) {
        // Lists recursively from the prefix's directory and, unlike deleteByPrefix, compares the
        // listed (mapped) name with the mapped prefix. The callback gets the raw name and a URL
        // built from the listed name.
        call(() -> {
            Predicate<PathItem> filter = ((Predicate<PathItem>) (pathItem) -> !pathItem.isDirectory())
                    .and(it -> FileNameUtils.startsWith(it.getName(), path(prefix)));
            PagedIterable<PathItem> pathItems = dataLakeFileSystemClient.listPaths(
                    listPathOptions(Directory.extractFromPath(path(prefix)), true),
                    AzureSdkUtils.NO_TIMEOUT
            );
            AzureSdkUtils.stream(pathItems, filter)
                    .forEach(it -> callback.accept(storagePath.rawPath(it.getName()), containerUrl(it.getName())));
            return null;
        });
    }

    @Override
    public void withFilesAndDirs(String prefix, WithFileCallback callback) {
        // Same as withFiles except that directories are passed to the callback as well.
        call(() -> {
            Predicate<PathItem> filter = it -> FileNameUtils.startsWith(it.getName(), path(prefix));
            PagedIterable<PathItem> pathItems = dataLakeFileSystemClient.listPaths(
                    listPathOptions(Directory.extractFromPath(path(prefix)), true),
                    AzureSdkUtils.NO_TIMEOUT
            );
            AzureSdkUtils.stream(pathItems, filter)
                    .forEach(it -> callback.accept(storagePath.rawPath(it.getName()), containerUrl(it.getName())));
            return null;
        });
    }

    @Override
    public boolean fileWithPrefixExists(final String prefix) {
        return call(() -> {
            Directory subDir = Directory.extractFromPath(path(prefix));
            // A null prefix matches any name under the listed directory.
            String prefixToUse = prefix != null ? prefix : "";
            ListPathsOptions options = new ListPathsOptions();
            options.setRecursive(true);
            // maxResults limits only the page size; the stream keeps paging, so directories on the
            // first page do not hide files on later ones.
            options.setMaxResults(1);
            options.setPath(subDir.path());
            PagedIterable<PathItem> pathItems = dataLakeFileSystemClient.listPaths(options, AzureSdkUtils.NO_TIMEOUT);
            Optional<PathItem> first;
            try {
                first = pathItems.stream()
                        .filter(it -> !it.isDirectory())
                        .filter(it -> it.getName() != null && it.getName().startsWith(path(prefixToUse)))
                        .findFirst();
            } catch (DataLakeStorageException e) {
                // A missing listed directory means no file can match, so the result is false
                // rather than an error.
                if (e.getStatusCode() == 404) { // 404 status code means the directory does not exist
                    first = Optional.empty();
                } else {
                    throw e;
                }
            }
            return first.isPresent();
        });
    }

    @Override
    public MoveFileResult moveFile(CloudPath source, CloudPath target) {
        return call(() -> {
            try {
                // The target's parent directory is created first so the rename has an existing
                // destination parent.
                Directory directory = Directory.extractFromPath(path(target.toString()));
                dataLakeFileSystemClient
                        .getDirectoryClient(directory.path())
                        .createIfNotExists();
                DataLakeFileClient sourceFileClient = dataLakeFileSystemClient.getFileClient(path(source.toString()));
                // Renames within container(): the workspace on Fabric, the container name
                // otherwise.
                sourceFileClient.rename(container(), path(target.toString()));
            } catch (DataLakeStorageException e) {
                // A 404 from the directory creation or the rename is reported as a missing source;
                // other errors propagate.
                if (e.getStatusCode() == 404) {
                    return MoveFileResult.sourceDoesNotExist(source.toString());
                } else {
                    throw e;
                }
            }
            return MoveFileResult.SUCCESS;
        });
    }

    @Override
    public void moveFiles(String sourcePrefix, String targetPrefix) {
        call(() -> {
            // Both prefixes must be directory names; anything else raises an exception inside
            // call.
            if (Directory.isDirectory(sourcePrefix) && Directory.isDirectory(targetPrefix)) {
                String sourceDir = Directory.directoryPathForRequest(path(sourcePrefix));
                String targetDir = Directory.directoryPathForRequest(path(targetPrefix));

                DataLakeDirectoryClient directoryClient = dataLakeFileSystemClient.getDirectoryClient(sourceDir);

                // A missing source directory makes the move a no-op.
                if (!directoryClient.exists()) { // no need to move anything
                    return null;
                }

                DataLakeDirectoryClient targetDirectoryClient = dataLakeFileSystemClient.getDirectoryClient(targetDir);
                boolean targetExists = targetDirectoryClient.exists();
                // An existing but empty target is deleted so the whole source can be moved with
                // one directory rename.
                if (targetExists) {
                    // check if target directory is empty
                    ListPathsOptions singleFileListPathOptions = new ListPathsOptions();
                    singleFileListPathOptions.setPath(targetDir);
                    singleFileListPathOptions.setRecursive(true);
                    singleFileListPathOptions.setMaxResults(1);
                    Optional<PathItem> firstItem = dataLakeFileSystemClient.listPaths(singleFileListPathOptions, AzureSdkUtils.NO_TIMEOUT).stream().findFirst();
                    if (firstItem.isEmpty()) {
                        targetDirectoryClient.delete();
                        targetExists = false;
                    }
                }

                // When no target exists, a single rename moves the whole tree.
                if (!targetExists) {
                    directoryClient.rename(container(), targetDir);
                } else {
                    // files have to be moved manually
                    ListPathsOptions singleFileListPathOptions = new ListPathsOptions();
                    singleFileListPathOptions.setPath(sourceDir);
                    singleFileListPathOptions.setRecursive(true);
                    // This is the page size only; the stream still pages through every path under
                    // the source.
                    singleFileListPathOptions.setMaxResults(100);
                    dataLakeFileSystemClient.listPaths(singleFileListPathOptions, AzureSdkUtils.NO_TIMEOUT)
                            .stream()
                            .forEach(it -> {
                                // Directories are skipped and only files are renamed one by one,
                                // so source directory entries remain afterward.
                                if (it.isDirectory()) return;
                                // Example: sourcePrefix "a/", targetPrefix "b/" and raw name
                                // "a/x/f" give path("b/") followed by "x/f".
                                String filePath = path(targetPrefix) + storagePath.rawPath(it.getName()).substring(sourcePrefix.length());
                                dataLakeFileSystemClient.getFileClient(it.getName()).rename(container(), filePath);
                            });
                }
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
    public String containerUrl(String fileNameInCloud) {
        // Example on Fabric: url "E", lakehouseDirPath "L.lakehouse/Files" and file "t/f" give
        // "E/L.lakehouse/Files/t/f", while a file already starting with the lakehouse path gives
        // "E/" plus the file. Other stores give blobUrl plus "/" plus the file.
        if (azureStorageConfig.isFabric()) {
            String containerUrl = url;
            // For lakehouse, the lakehouseDirPath needs to be included in the URL, but only if the filename does not already include it
            if (!fileNameInCloud.startsWith(lakehouseDirPath)) {
                containerUrl += "/" + lakehouseDirPath;
            }
            containerUrl += "/" + fileNameInCloud;
            return containerUrl;
        }
        return blobUrl + "/" + fileNameInCloud;
    }

    @Override
    public String attributeRows() {
        // The same metadata key is written by upload and read by delete, so changing it leaves row
        // counts on older files unread.
        return "sm_rows";
    }

    @Override
    public boolean supportsDirectories() {
        return true;
    }

    @Override
    public boolean apiCanCreateDirectories() {
        return true;
    }

    /**
     * Lists 1000 paths per page, from the file system root when no directory is given.
     */
    private ListPathsOptions listPathOptions(Directory dir, boolean recursive) {
        return new ListPathsOptions()
                .setMaxResults(1000)
                .setPath(dir != null ? dir.path() : "")
                .setRecursive(recursive);
    }

    /**
     * Only exceptions recognized by AzureHierarchicalNamespaceError are rewrapped with the portal
     * hint; everything else is rethrown unchanged. The Supplier cannot throw checked exceptions,
     * so the rethrow needs no throws clause.
     */
    private <T> T call(Supplier<T> runner) {
        try {
            return runner.get();
        } catch (Exception e) {
            if (AzureHierarchicalNamespaceError.isThisError(e)) {
                throw new LordeTiaException(e.getMessage() + ". Please check if Hierarchical Namespace is enabled in Azure Portal.", e);
            } else {
                throw e;
            }
        }
    }

    /**
     * Maps a caller's name to its storage path; rawPath on storagePath does the reverse for listed
     * names.
     */
    private String path(String filePath) {
        return storagePath.path(filePath);
    }

    private String container() {
        return azureStorageConfig.isFabric() ? azureStorageConfig.getWorkspace() : azureStorageConfig.getContainerName();
    }
}
