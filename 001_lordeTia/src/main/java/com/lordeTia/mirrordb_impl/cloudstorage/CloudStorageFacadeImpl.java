/*
 * Passes every CloudStorage call straight through to an injected storage backend, and adds the
 * sync-scoped operations. Those operations first turn a SyncInfo into a common prefix through the
 * injected CloudDataFileNaming, then run the backend's prefix-based delete or existence check. The
 * class keeps no state of its own beyond the three injected collaborators. The resume naming
 * collaborator is only exposed through its getter and is not used by any method here.
 */
package com.lordeTia.mirrordb_impl.cloudstorage;

import com.lordeTia.mirrordb.cloudstorage.CloudPath;
import com.lordeTia.mirrordb.cloudstorage.CloudStorage;
import com.lordeTia.mirrordb.cloudstorage.UploadResult;
import com.lordeTia.mirrordb.intermediaryFile.naming.CloudDataFileNaming;
import com.lordeTia.mirrordb.intermediaryFile.naming.CloudDataFileResumeNaming;

import java.nio.file.Path;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.springframework.beans.factory.annotation.Autowired;

public class CloudStorageFacadeImpl implements CloudStorageFacade {

    /**
     * Optional injection lets the context start without a storage backend bean, but every
     * delegating method, and both sync checks that touch storage, dereference this field, so a
     * backend must be present before any of them is called.
     */
    @Autowired(required = false)
    private CloudStorage cloudStorage;

    /**
     * The only source of sync prefixes in this class; the delete, exists and folder methods all
     * use its getCommonPrefix, so they always agree on which files belong to a sync.
     */
    @Autowired
    private CloudDataFileNaming cloudDataFileNaming;

    /**
     * Never read inside this class; it is held here only so callers can reach it through
     * getCloudDataFileResumeNaming.
     */
    @Autowired
    private CloudDataFileResumeNaming cloudDataFileResumeNaming;


    @Override
    public ReadFileResult readFile(CloudPath path, Consumer<FileInfo> onDataReceivedHandler) {
        return cloudStorage.readFile(path, onDataReceivedHandler);
    }

    @Override
    public void callApi() {
        cloudStorage.callApi();
    }

    /**
     * Removes everything the backend finds under the sync's common prefix, limited by
     * deleteCountConfig. The prefix is the same string folderOfSync returns.
     */
    @Override
    public DeleteResult deleteFilesBelongingToSync(CloudDataFileNaming.SyncInfo syncInfo, DeleteCountConfig deleteCountConfig) {
        return cloudStorage.deleteByPrefix(cloudDataFileNaming.getCommonPrefix(syncInfo), deleteCountConfig);
    }

    /**
     * The result is whatever the backend's fileWithPrefixExists reports for the sync's prefix, so
     * "exists" here means files under that prefix, not a directory object.
     */
    @Override
    public boolean folderOfSyncExists(CloudDataFileNaming.SyncInfo syncInfo) {
        return cloudStorage.fileWithPrefixExists(cloudDataFileNaming.getCommonPrefix(syncInfo));
    }

    /**
     * Pure name computation with no storage call, so it works whether or not a backend was
     * injected.
     */
    @Override
    public String folderOfSync(CloudDataFileNaming.SyncInfo syncInfo)  {
        return cloudDataFileNaming.getCommonPrefix(syncInfo);
    }

    @Override
    public String getName() {
        return cloudStorage.getName();
    }

    @Override
    public UploadResult upload(Path path, Long rowCount, String fileNameInCloud) {
        return cloudStorage.upload(path, rowCount, fileNameInCloud);
    }

    @Override
    public SingleFileDeletedResult delete(String dataFileName, DeleteCountConfig deleteCountConfig) {
        return cloudStorage.delete(dataFileName, deleteCountConfig);
    }

    @Override
    public DeleteResult deleteIf(Predicate<String> fileNamePredicate, DeleteCountConfig deleteCountConfig) {
        return cloudStorage.deleteIf(fileNamePredicate, deleteCountConfig);
    }

    @Override
    public DeleteResult deleteByPrefix(String prefix, DeleteCountConfig deleteCountConfig) {
        return cloudStorage.deleteByPrefix(prefix, deleteCountConfig);
    }

    /**
     * Overload of deleteIf that takes DeleteOptions instead of a DeleteCountConfig; both forward
     * unchanged to the backend.
     */
    @Override
    public DeleteResult deleteIf(Predicate<String> pathPredicate, DeleteOptions deleteOptions) {
        return cloudStorage.deleteIf(pathPredicate, deleteOptions);
    }

    @Override
    public void withFiles(WithFileCallback callback) {
        cloudStorage.withFiles(callback);
    }

    @Override
    public void withFiles(String path, WithFileCallback callback) {
        cloudStorage.withFiles(path, callback);
    }

    @Override
    public void withFilesStartingWithAndContaining(String prefix, Optional<String> nameContains, WithFileCallback callback) {
        cloudStorage.withFilesStartingWithAndContaining(prefix, nameContains, callback);
    }

    @Override
    public void withFilesAndDirs(String prefix, WithFileCallback callback) {
        cloudStorage.withFilesAndDirs(prefix, callback);
    }

    @Override
    public boolean fileWithPrefixExists(String prefix) {
        return cloudStorage.fileWithPrefixExists(prefix);
    }

    @Override
    public MoveFileResult moveFile(CloudPath source, CloudPath target) {
        return cloudStorage.moveFile(source, target);
    }

    @Override
    public void moveFiles(String sourcePrefix, String targetPrefix) {
        cloudStorage.moveFiles(sourcePrefix, targetPrefix);
    }

    @Override
    public String containerUrl() {
        return cloudStorage.containerUrl();
    }

    @Override
    public String containerUrl(String objectName) {
        return cloudStorage.containerUrl(objectName);
    }

    @Override
    public boolean supportsDirectories() {
        return cloudStorage.supportsDirectories();
    }

    @Override
    public boolean apiCanCreateDirectories() {
        return cloudStorage.apiCanCreateDirectories();
    }

    public CloudDataFileNaming getCloudDataFileNaming() {
        return cloudDataFileNaming;
    }

    public CloudDataFileResumeNaming getCloudDataFileResumeNaming() {
        return cloudDataFileResumeNaming;
    }
}
