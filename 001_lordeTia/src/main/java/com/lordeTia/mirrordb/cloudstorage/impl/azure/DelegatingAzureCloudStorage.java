/*
 * Exposes one CloudStorage that forwards every operation to either an ADLS Gen2 implementation or
 * a plain blob implementation. The choice depends on whether the account uses a hierarchical
 * namespace. That is decided on the first call: a configured value wins, and without one a
 * HierarchicalNamespaceChecker probes the container. The result is kept in a field, so later calls
 * reuse it without contacting storage. Every public method goes through getImpl, so any of them
 * may be the call that triggers the check.
 */
package com.lordeTia.mirrordb.cloudstorage.impl.azure;

import com.azure.storage.blob.BlobServiceClient;
import com.lordeTia.mirrordb.cloudstorage.CloudPath;
import com.lordeTia.mirrordb.cloudstorage.CloudStorage;
import com.lordeTia.mirrordb.cloudstorage.UploadResult;
import com.lordeTia.service.LordeTiaException;

import java.nio.file.Path;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DelegatingAzureCloudStorage implements CloudStorage {
    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    private final CloudStorage adlsGen2CloudStorage;
    private final CloudStorage blobCloudStorage;

    private final BlobServiceClient blobServiceClient;
    private final AzureStorageConfig storageConfig;
    /**
     * Read once in the constructor; when present, the probe never runs.
     */
    private final Optional<Boolean> usesHierarchicalNamespaceConfig;

    /**
     * Null until the first successful check, then true or false; volatile so a value written by
     * one thread is seen by others.
     */
    private volatile Boolean usesHierarchicalNamespace;

    public DelegatingAzureCloudStorage(BlobServiceClient blobServiceClient,
                                       AzureStorageConfig storageConfig,
                                       CloudStorage adlsGen2CloudStorage,
                                       CloudStorage blobCloudStorage){
        this.adlsGen2CloudStorage = adlsGen2CloudStorage;
        this.blobCloudStorage = blobCloudStorage;
        this.blobServiceClient = blobServiceClient;
        this.storageConfig = storageConfig;
        this.usesHierarchicalNamespaceConfig = storageConfig.useHierarchicalNamespace();
    }

    private CloudStorage getImpl(){
        // Concurrent first calls may each run the check, each setting the same field.
        if(usesHierarchicalNamespace == null){
            try {
                // orElseGet runs the probe only when the configuration gives no value, so a
                // configured true or false never touches the network here.
                this.usesHierarchicalNamespace = this.usesHierarchicalNamespaceConfig.orElseGet(() -> {
                    HierarchicalNamespaceChecker hierarchicalNamespaceChecker = new HierarchicalNamespaceChecker(
                        blobServiceClient.getBlobContainerClient(storageConfig.getContainerName())
                    );

                    return hierarchicalNamespaceChecker.usesHierarchicalNamespace();
                });

                // The log records where the decision came from, which helps explain an unexpected
                // choice of implementation.
                logger.info("Hierarchical namespace enabled ({}): {}",
                        this.usesHierarchicalNamespaceConfig.isPresent() ? "from system configuration" : "from checker",
                        this.usesHierarchicalNamespace);
            }
            catch(Exception exc){
                throw new LordeTiaException("Failed to connect to cloud storage.", exc);
            }
        }

        // true picks the ADLS Gen2 storage and false picks the blob storage; the unboxing is
        // reached only after the field has been set.
        return this.usesHierarchicalNamespace ? adlsGen2CloudStorage : blobCloudStorage;
    }

    @Override
    public CloudStorage.ReadFileResult readFile(CloudPath path, Consumer<FileInfo> callback){
        return getImpl().readFile(path, callback);
    }

    /* ---------------------------------------- delegated implementation ------------------
     */

    @Override
    public String getName(){
        // All methods below forward unchanged to the implementation getImpl picks.
        return getImpl().getName();
    }

    @Override
    public void callApi(){
        getImpl().callApi();
    }

    @Override
    public UploadResult upload(Path path, Long rowResult, String fileNameInCloud){
        return getImpl().upload(path, rowResult, fileNameInCloud);
    }

    @Override
    public SingleFileDeletedResult delete(String path, DeleteCountConfig deleteConfig){
        return getImpl().delete(path, deleteConfig);
    }

    @Override
    public DeleteResult deleteIf(Predicate<String> filter, DeleteCountConfig deleteConfig){
        return getImpl().deleteIf(filter, deleteConfig);
    }

    @Override
    public DeleteResult deleteByPrefix(String prefix, DeleteCountConfig deleteConfig){
        return getImpl().deleteByPrefix(prefix, deleteConfig);
    }

    @Override
    public CloudStorage.DeleteResult deleteIf(Predicate<String> filter, DeleteOptions deleteOptions) {
        return getImpl().deleteIf(filter, deleteOptions);
    }

    @Override
    public void withFiles(WithFileCallback withFile){
        getImpl().withFiles(withFile);
    }

    @Override
    public void withFiles(String prefix, WithFileCallback withFile){
        getImpl().withFiles(prefix, withFile);
    }

    @Override
    public void withFilesAndDirs(String prefix, WithFileCallback withFile){
        getImpl().withFilesAndDirs(prefix, withFile);
    }

    @Override
    public MoveFileResult moveFile(CloudPath source, CloudPath destination) {
        return getImpl().moveFile(source, destination);
    }

    @Override
    public void moveFiles(String sourcePrefix, String targetPrefix) {
        getImpl().moveFiles(sourcePrefix, targetPrefix);
    }

    @Override
    public boolean fileWithPrefixExists(String prefix){
        return getImpl().fileWithPrefixExists(prefix);
    }

    @Override
    public String containerUrl(){
        return getImpl().containerUrl();
    }

    @Override
    public String containerUrl(String fileName){
        return getImpl().containerUrl(fileName);
    }

    @Override
    public boolean supportsDirectories(){
        return getImpl().supportsDirectories();
    }
    
    @Override
    public boolean apiCanCreateDirectories(){
        return getImpl().apiCanCreateDirectories();
    }
}
