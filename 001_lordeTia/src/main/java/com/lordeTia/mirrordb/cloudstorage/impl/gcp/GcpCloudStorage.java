/*
 * Implements the cloud storage interface on one Google Cloud Storage bucket, treating object names
 * as paths and emulating directories through name prefixes. Reads, uploads, moves and single
 * deletes address one object by bucket and name. Bulk deletes and directory moves list objects by
 * prefix, filter them, and act on each match. Row counts travel as an object metadata entry keyed
 * by attributeRows(): upload writes it, and delete reads it back when row counting is requested.
 */
package com.lordeTia.mirrordb.cloudstorage.impl.gcp;

import com.google.api.gax.paging.Page;
import com.google.cloud.ReadChannel;
import com.google.cloud.storage.Blob;
import com.google.cloud.storage.BlobId;
import com.google.cloud.storage.BlobInfo;
import com.google.cloud.storage.Bucket;
import com.google.cloud.storage.Storage;
import com.google.cloud.storage.StorageException;
import com.google.common.collect.Sets;
import com.lordeTia.mirrordb.cloudstorage.CloudPath;
import com.lordeTia.mirrordb.cloudstorage.CloudStorage;
import com.lordeTia.mirrordb.cloudstorage.Directory;
import com.lordeTia.mirrordb.cloudstorage.UploadResult;
import com.lordeTia.mirrordb.cloudstorage.impl.FileNameUtils;
import com.lordeTia.service.LordeTiaException;
import com.lordeTia.service.mirror.Counts;
import com.lordeTia.util.IntegerHolder;
import com.lordeTia.util.ObjectHolder;

import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.Channels;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.StreamSupport;

/*
 * GCP Storage doesn't support directories. We can only simulate them. 
 * For example checking if a dir exists is as easy as checking if any file with that prefix exists.
 */
public class GcpCloudStorage implements CloudStorage {

    /**
     * Requests no optional fields, so the lookup returns little beyond the object's identity; used
     * when no row count is needed.
     */
    private final Storage.BlobGetOption blobOptionsWithoutMetadata = Storage.BlobGetOption.fields();
    /**
     * Adds METADATA so delete can read the row-count entry.
     */
    private final Storage.BlobGetOption blobOptionsWithMetadata = Storage.BlobGetOption.fields(Storage.BlobField.METADATA);
    private final String bucketName;
    /**
     * Stays null until containerUrl() first resolves it; it is left null again if the bucket
     * lookup finds nothing.
     */
    private String bucketUrl;
    private final Supplier<String> bucketUrlSupplier;
    private final Storage storage;

    public GcpCloudStorage(String bucketName, Storage storage) {
        this.bucketName = bucketName;
        this.storage = storage;
        // The bucket is looked up only when the supplier runs, so constructing this class makes no
        // API call.
        this.bucketUrlSupplier = () -> {
            Bucket bucket = this.storage.get(bucketName, new Storage.BucketGetOption[0]);
            return bucket != null ? bucket.getSelfLink() + "o" : null;
        };
    }

    @Override
    public ReadFileResult readFile(CloudPath cloudFile, Consumer<FileInfo> callback) {
        // A null blob means the object does not exist, which is reported as a result rather than
        // thrown.
        Blob blob = storage.get(BlobId.of(bucketName, cloudFile.toString()));
        if (blob == null) {
            return ReadFileResult.fileNotFound();
        }

        // The stream is closed as soon as the callback returns, so the callback must consume the
        // content before returning.
        try (ReadChannel reader = blob.reader(); InputStream inputStream = Channels.newInputStream(reader)) {
            callback.accept(new FileInfo(inputStream, cloudFile.getContentType()));
        } catch(IOException e) {
            throw new LordeTiaException("Failed to read file: " + cloudFile, e);
        }

        return ReadFileResult.successful();
    }

    @Override
    public String getName() {
        return "GCP";
    }

    @Override
    public void callApi() {
        this.storage.get(this.bucketName, new Storage.BucketGetOption[0]);
    }

    @Override
    public UploadResult upload(Path file, Long rowCount, String fileNameInCloud) {
        // Without a row count the object gets no metadata, and a later counted delete reports zero
        // rows for it.
        Map<String, String> metadata = null;
        if (rowCount != null) {
            metadata = Map.of(attributeRows(), rowCount.toString());
        }

        var blobInfo = BlobInfo.newBuilder(BlobId.of(bucketName, fileNameInCloud))
                .setMetadata(metadata)
                .build();

        try {
            // Reads the whole local file into memory before sending it in one request.
            Blob blob = storage.create(blobInfo, Files.readAllBytes(file));
            return new UploadResult(blob.getSelfLink(), fileNameInCloud);
        } catch (IOException e) {
            throw new LordeTiaException("Failed to upload file to GCP Storage.", e);
        }
    }

    @Override
    public SingleFileDeletedResult delete(String fileInCloud, DeleteCountConfig deleteCountConfig) {
        Counts counts = Counts.ZERO;
        // Metadata is fetched only when rows are counted, keeping plain deletes to the smaller
        // response.
        Storage.BlobGetOption options = deleteCountConfig == DeleteCountConfig.COUNT_ROWS? blobOptionsWithMetadata : blobOptionsWithoutMetadata;
        Blob blob = this.storage.get(this.bucketName, fileInCloud, options);
        boolean deleted = false;
        if (blob != null) {
            if (deleteCountConfig == DeleteCountConfig.COUNT_ROWS) {
                var metadata = blob.getMetadata();
                if (metadata != null) {
                    var rowCountStr = metadata.get(attributeRows());
                    // Expects the entry to hold a decimal integer written by upload.
                    counts = Counts.newWithDeletedCount(Integer.parseInt(rowCountStr));
                }
            }
            // False when the object was no longer present at delete time, so callers do not count
            // it.
            deleted = blob.delete();
        }

        return new SingleFileDeletedResult(deleted, counts);
    }

    @Override
    public DeleteResult deleteIf(Predicate<String> fileInCloudPredicate, DeleteCountConfig deleteCountConfig) {
        return deleteByPrefix("", fileInCloudPredicate, DeleteOptions.from(deleteCountConfig));
    }

    @Override
    public DeleteResult deleteByPrefix(String prefix, DeleteCountConfig deleteCountConfig) {
        return deleteByPrefix(prefix, it -> true, DeleteOptions.from(deleteCountConfig));
    }

    @Override
    public DeleteResult deleteIf(Predicate<String> fileInCloudPredicate, DeleteOptions deleteOptions) {
        return deleteByPrefix("", fileInCloudPredicate, deleteOptions);
    }

    /**
     * Holders carry the totals out of the lambda; each matched file costs a separate get and
     * delete request, and only successful deletes add to the totals. Example: deleting files with
     * row entries 10 and 5 plus one without metadata gives count 3 and deleted rows from ZERO
     * added to 10 and 5.
     */
    private DeleteResult deleteByPrefix(String prefix, Predicate<String> fileInCloudPredicate, DeleteOptions deleteOptions) {
        var deletedCount = new IntegerHolder();
        var counts = new ObjectHolder<Counts>(Counts.ZERO);

        withFiles(prefix, fileInCloudPredicate, (filePath, fileUrl) -> {
            SingleFileDeletedResult result = delete(filePath, deleteOptions.deleteCountConfig());
            if (result.deleted()) {
                counts.setValue(counts.getValue().add(result.rowsDeleted()));
                deletedCount.increment();
            }
        }, deleteOptions.recursive());

        return new DeleteResult(deletedCount.getValue().intValue(), counts.getValue());
    }

    @Override
    public void withFiles(WithFileCallback callback) {
        withFiles("", callback);
    }

    @Override
    public void withFiles(String prefix, WithFileCallback callback) {
        withFiles(prefix, it -> true, callback, true);
    }

    @Override
    public void withFilesAndDirs(String prefix, WithFileCallback callback) {
        withFilesAndDirs(prefix, it -> true, callback, true);
    }

    /**
     * Drops directory entries before applying the caller's name predicate, so callbacks only see
     * real objects.
     */
    private void withFiles(String prefix, Predicate<String> fileInCloudNamePredicate, WithFileCallback callback, boolean recursive) {
        Predicate<Blob> blobPredicate = it -> fileInCloudNamePredicate.test(it.getName());
        Predicate<Blob> notDirFilter = it -> !it.isDirectory();
        withFilesAndDirs(prefix, notDirFilter.and(blobPredicate), callback, recursive);
    }

    /**
     * The listing prefix is the directory derived from prefix, and the startsWith check re-applies
     * the full prefix to each listed name; streamAll follows every page of the listing.
     */
    private void withFilesAndDirs(String prefix, Predicate<Blob> fileInCloudNamePredicate, WithFileCallback callback, boolean recursive) {
        Predicate<Blob> blobPredicate = ((Predicate<Blob>) it -> FileNameUtils.startsWith(it.getName(), prefix))
                .and(fileInCloudNamePredicate);
        var dir = Directory.extractFromPath(prefix);
        Page<Blob> blobs = storage.list(bucketName, blobListOptions(dir, recursive));
        blobs.streamAll()
                .filter(blobPredicate)
                .forEach(it -> callback.accept(it.getName(), it.getSelfLink()));
    }

    @Override
    public boolean fileWithPrefixExists(String prefix) {
        // Fetches at most two names from the first page, which is enough to decide. Example with
        // prefix "a/b": only "a/b" gives false, only "a/b/c" gives true, and both give true, so an
        // object named exactly like the prefix does not count on its own.
        Page<Blob> blobs = storage.list(bucketName, new Storage.BlobListOption[]{Storage.BlobListOption.prefix(prefix), Storage.BlobListOption.pageSize(2L)});
        long count = StreamSupport.stream(blobs.getValues().spliterator(), false).count();
        if (count == 0L) {
            return false;
        } else {
            HashSet<String> names = Sets.newHashSetWithExpectedSize((int)count);
            for(Blob blob : blobs.getValues()) {
                names.add(blob.getName());
            }

            return count == 2L || count == 1L && !names.contains(prefix);
        }
    }

    @Override
    public MoveFileResult moveFile(CloudPath source, CloudPath destination) {
        BlobInfo sourceBlob = BlobInfo.newBuilder(BlobId.of(this.bucketName, source.toString())).build();
        var destinationBlob = BlobInfo.newBuilder(BlobId.of(this.bucketName, destination.toString())).build();

        var copyRequest = Storage.MoveBlobRequest.newBuilder()
                .setSource(sourceBlob.getBlobId())
                .setTarget(destinationBlob.getBlobId())
                .build();

        try {
            storage.moveBlob(copyRequest);
        } catch (StorageException e) {
            if (e.getCode() == 404) {
                return MoveFileResult.sourceDoesNotExist(source.path());
            }
            throw e;
        }

        return MoveFileResult.SUCCESS;
    }

    @Override
    public void moveFiles(String from, String to) {
        // Both arguments must be directory paths; anything else throws.
        if (Directory.isDirectory(from) && Directory.isDirectory(to)) {
            String fromDir = Directory.directoryPathForRequest(from);
            String toDir = Directory.directoryPathForRequest(to);

            // An empty source directory makes the move a no-op.
            if (!this.fileWithPrefixExists(from)) {
                return;
            }

            Page<Blob> blobs = storage.list(bucketName,
                    new Storage.BlobListOption[] {
                            Storage.BlobListOption.pageSize(1000L),
                            Storage.BlobListOption.prefix(from)
                    }
            );

            for(Blob blob : blobs.iterateAll()) {
                if (!blob.isDirectory()) {
                    // Strips the source directory and the following separator; for example, if
                    // fromDir is "src" and toDir is "dst", object "src/x.csv" becomes "dst/x.csv".
                    String fileName = blob.getName().substring(fromDir.length() + 1);
                    BlobId targetBlobId = BlobId.of(bucketName, toDir + "/" + fileName);
                    // Copy then delete per object, so an exception leaves the current source
                    // object in place and earlier objects already moved.
                    this.storage.copy(
                            Storage.CopyRequest.newBuilder()
                                    .setSource(blob.getBlobId())
                                    .setTarget(targetBlobId)
                                    .build()
                    );
                    blob.delete();
                }
            }

        } else {
            throw new LordeTiaException("Cannot move files! Only dirs are supported.");
        }
    }

    @Override
    public String containerUrl() {
        // Resolved on first call and reused afterwards, so only the first call hits the API.
        if (this.bucketUrl == null) {
            this.bucketUrl = this.bucketUrlSupplier.get();
        }
        return this.bucketUrl;
    }

    @Override
    public String containerUrl(String dirPath) {
        return containerUrl() + "/" + dirPath;
    }

    @Override
    public String attributeRows() {
        // Metadata key shared by upload and delete for the row count.
        return "sm-rows";
    }

    @Override
    public boolean supportsDirectories() {
        // Directories are emulated by name prefixes rather than stored objects.
        return true;
    }

    @Override
    public boolean apiCanCreateDirectories() {
        // A directory appears only once an object is stored under its prefix.
        return false;
    }

    /**
     * The array holds two or three options depending on recursion. currentDirectory limits the
     * listing to one level, returning deeper levels as directory entries that withFiles filters
     * out.
     */
    private Storage.BlobListOption[] blobListOptions(Directory dir, boolean recursive) {
        var options = new Storage.BlobListOption[2 + (recursive? 0 : 1)];
        options[0] = Storage.BlobListOption.prefix(dir.path());
        options[1] = Storage.BlobListOption.pageSize(1000L);

        if (!recursive) {
            options[2] = Storage.BlobListOption.currentDirectory();
        }

        return options;
    }
}
