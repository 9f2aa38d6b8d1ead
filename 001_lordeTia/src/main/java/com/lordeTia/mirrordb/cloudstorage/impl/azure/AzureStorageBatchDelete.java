/*
 * Deletes blobs by name in batches through the blob batch client, building each blob URL from
 * blobUrl and the name. Both entry methods feed names into a per-call Context. It buffers names
 * until batchSize is reached, sends a batch, and flushes the remainder in a finally block before
 * returning the count of names sent.
 */
package com.lordeTia.mirrordb.cloudstorage.impl.azure;

import com.azure.storage.blob.batch.BlobBatchClient;
import com.azure.storage.blob.batch.BlobBatchStorageException;
import com.azure.storage.blob.models.BlobItem;
import com.azure.storage.blob.models.BlobStorageException;
import com.azure.storage.blob.models.DeleteSnapshotsOptionType;
import com.azure.storage.file.datalake.models.PathItem;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public class AzureStorageBatchDelete {

    private final String blobUrl;
    private final BlobBatchClient blobBatchClient;
    /**
     * A batch is sent when the buffer size equals this value exactly. With a value below 1 nothing
     * is sent until finish, which then sends every name in one batch.
     */
    private final int batchSize;

    public AzureStorageBatchDelete(BlobBatchClient blobBatchClient, String blobUrl, int batchSize) {
        this.blobBatchClient = blobBatchClient;
        this.blobUrl = blobUrl;
        this.batchSize = batchSize;
    }

    public long deleteInBatches(Iterable<PathItem> pathItems, Predicate<PathItem> filter) {

        Context ctx = new Context();

        try {
            AzureSdkUtils.stream(pathItems, filter)
                    .forEachOrdered(it -> process(it.getName(), ctx));
        } finally {
            finish(ctx);
        }
        // The count includes names whose deletion returned 404. For example, 2500 names with a
        // batchSize of 1000 go out as 1000, 1000 and 500, and the method returns 2500.
        return ctx.deletedCount;
    }

    public long deleteBlobsInBatches(Iterable<BlobItem> blobItems, Predicate<BlobItem> filter) {

        Context ctx = new Context();

        try {
            AzureSdkUtils.blobStream(blobItems, filter)
                    .forEachOrdered(it -> process(it.getName(), ctx));
        } finally {
            finish(ctx);
        }
        return ctx.deletedCount;
    }

    private void process(String fileName, Context ctx) {
        ctx.toDelete.add(fileName);

        if (ctx.toDelete.size() == batchSize) {
            deleteBlobsAndProcessContext(ctx);
        }
    }

    private void finish(Context ctx) {
        if (!ctx.toDelete.isEmpty()) {
            deleteBlobsAndProcessContext(ctx);
        }
    }

    private void deleteBlobsAndProcessContext(Context ctx) {
        delete(ctx.toDelete);
        // The count and clear happen only after delete returns, so a failed batch is neither
        // counted nor dropped from the buffer.
        ctx.deletedCount += ctx.toDelete.size();
        ctx.toDelete.clear();
    }

    /**
     * Each name is appended to blobUrl after a slash, and snapshots are deleted along with each
     * blob. The exception is swallowed only when every failed sub-request has status 404. Any
     * other status rethrows the whole batch exception.
     */
    public void delete(List<String> toDelete) {
        try {
            List<String> blobUrls = toDelete.stream().map(it -> blobUrl + "/" + it).toList();
            // iterating the responses executes the batch
            blobBatchClient.deleteBlobs(blobUrls, DeleteSnapshotsOptionType.INCLUDE).forEach(response -> {});
        } catch (BlobBatchStorageException e) {
            for (BlobStorageException batchException : e.getBatchExceptions()) {
                if (batchException.getStatusCode() != 404) {
                    throw e;
                }
            }
        }
    }

    public static class Context {

        /**
         * The capacity of 1000 is only an initial size and does not limit batchSize.
         */
        private final List<String> toDelete = new ArrayList<>(1000);
        private long deletedCount = 0;
    }

}
