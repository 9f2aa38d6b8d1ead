package com.lordeTia.web.wizard.datatest.azure_storage;

import com.azure.core.util.Context;
import com.azure.storage.file.datalake.DataLakeFileSystemClient;
import com.azure.storage.file.datalake.options.DataLakePathDeleteOptions;
import com.lordeTia.mirrordb.cloudstorage.impl.azure.AzureStorageConfig;
import com.lordeTia.mirrordb.intermediaryFile.naming.StoragePath;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Deletes directories created by the test of the connection to the given Azure Storage.
 */
public class TestDirectoriesCleanup {

    private final static Logger logger = LoggerFactory.getLogger(TestDirectoriesCleanup.class);
    /**
     * Has a null client and no directories, so cleanup never touches the client.
     */
    private static final TestDirectoriesCleanup NOOP = new TestDirectoriesCleanup(null, List.of());
    private final DataLakeFileSystemClient client;
    /**
     * Order from the innermost directory to the root
      */
    private final List<String> createdDirs;

    private TestDirectoriesCleanup(DataLakeFileSystemClient client, List<String> createdDirs) {
        this.client = client;
        this.createdDirs = createdDirs;
    }

    /**
     * Capture existing directories before the actual test.
     *
     * @param client the Azure Data Lake file system client
     * @param storagePath the root directory of storage provided in the Azure connection setup
     * @param azureStorageConfig only Fabric setups are captured, including the lakehouse directory structure
     * @param relativeDirs relative temporary directories created by the test, e.g. {@code tmp-test}
     */
    public static TestDirectoriesCleanup snapshot(
            DataLakeFileSystemClient client,
            StoragePath storagePath,
            AzureStorageConfig azureStorageConfig,
            String... relativeDirs) {
        // Nothing is captured or deleted for non-Fabric setups.
        if (!azureStorageConfig.isFabric()) {
            return NOOP;
        }

        List<String> candidates = new ArrayList<>();
        // Slashes are stripped from both ends, so "/a/b/" becomes "a/b" with two segments.
        String lakehouseDir = StringUtils.strip(azureStorageConfig.getLakehouseDir(), "/");
        if (StringUtils.isNotBlank(lakehouseDir)) {
            // The storage root is expected to end with the lakehouse directory segments.
            String lakehouseDirPath = StringUtils.stripEnd(storagePath.path(""), "/");

            int segmentCount = lakehouseDir.split("/").length;

            List<String> lakehouseDirPaths = new ArrayList<>();
            String path = lakehouseDirPath;
            // Example: root "ws/lh/Files/a/b" and lakehouseDir "a/b" give ["ws/lh/Files/a",
            // "ws/lh/Files/a/b"].
            for (int i = 0; i < segmentCount; i++) {
                // we collect the paths starting from the last path segment of the lakehouseDir
                lakehouseDirPaths.addFirst(path);
                path = path.substring(0, path.lastIndexOf('/'));
            }

            // but we add the collected paths in order starting from the outermost directory as specified in the setup
            candidates.addAll(lakehouseDirPaths);
        }
        // Test directories come after the lakehouse directories because they lie inside the root.
        for (String relativeDir : relativeDirs) {
            candidates.add(storagePath.path(relativeDir));
        }

        List<String> createdDirs = new ArrayList<>();
        for (String candidate : candidates) {
            if (!exists(client, candidate)) {
                // Prepending reverses the order, so the innermost missing directory is deleted
                // first and parents are empty when their turn comes.
                createdDirs.addFirst(candidate);
            }
        }

        return new TestDirectoriesCleanup(client, createdDirs);
    }

    private static boolean exists(DataLakeFileSystemClient client, String path) {
        try {
            return client.getDirectoryClient(path).exists();
        } catch (Exception e) {
            logger.info("Failed to check whether directory {} exists.", path, e);
            // we don't know if it existed and therefore we will not delete it
            return true;
        }
    }

    /**
     * The directories are deleted starting from the innermost one.
     * Therefore we do not delete a directory that has existed before, or that has been created not by us.
     * We do not delete recursively for the same reason.
     */
    public void cleanup() {
        for (String dir : createdDirs) {
            try {
                // Non-recursive, so a directory that still holds content is not removed.
                DataLakePathDeleteOptions options = new DataLakePathDeleteOptions()
                        .setIsRecursive(false);
                // Deleting only if it exists means a directory already gone is not an error.
                client.deleteDirectoryIfExistsWithResponse(dir, options, null, Context.NONE);
            } catch (Exception e) {
                // A failure is logged and the loop goes on; the outer directories then still hold
                // this one and are not removed either.
                logger.info("Failed to delete directory {} created by the connection test.", dir, e);
            }
        }
    }
}
