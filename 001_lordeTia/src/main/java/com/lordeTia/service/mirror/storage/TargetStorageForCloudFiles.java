/*
 * Implements TargetStorage over a CloudStorageFacade and maps each relative path to a cloud path
 * under syncDir. Directories are not stored objects. The sync directory exists when some file has
 * its prefix, creating a directory does nothing, and an empty one is deleted only if the facade
 * supports directories. Sizes and counts return empty. withFile downloads the file to a temp file
 * that is deleted once the callback returns or throws.
 */
package com.lordeTia.service.mirror.storage;

import com.lordeTia.mirrordb.cloudstorage.CloudPath;
import com.lordeTia.mirrordb.cloudstorage.CloudStorage;
import com.lordeTia.mirrordb_impl.cloudstorage.CloudStorageFacade;
import com.lordeTia.service.LordeTiaException;
import com.lordeTia.util.FileSystemUtils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.function.Consumer;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.springframework.util.unit.DataSize;

public class TargetStorageForCloudFiles implements TargetStorage {

    /**
     * Sets checkIfExistsBeforeMoving to false and isCloudStorage to true. Every instance shares
     * this one config.
     */
    private static final Config config = new Config(false, true);

    private final CloudStorageFacade cloudStorageFacade;

    private final Path syncDir;

    public TargetStorageForCloudFiles(CloudStorageFacade cloudStorageFacade, Path syncDir) {
        this.cloudStorageFacade = cloudStorageFacade;
        this.syncDir = syncDir;
    }

    @Override
    public boolean exists() {
        return this.cloudStorageFacade.fileWithPrefixExists(CloudPath.dirAsString(syncDir));
    }

    @Override
    public void createDirectoryIfDoesNotExist(Path path) {
        // no need to create directories in cloud storage
    }

    @Override
    public boolean delete(Path path) {
        return this.cloudStorageFacade.delete(CloudPath.of(syncDir.resolve(path)).toString(), CloudStorage.DeleteCountConfig.DO_NOT_COUNT_ROWS).deleted();
    }

    @Override
    public void deleteDirectoryIfEmpty(Path path) {
        String cloudPath = CloudPath.dirAsString(syncDir, path);
        if (this.cloudStorageFacade.supportsDirectories() && !this.cloudStorageFacade.fileWithPrefixExists(cloudPath)) {
            this.cloudStorageFacade.delete(cloudPath, CloudStorage.DeleteCountConfig.DO_NOT_COUNT_ROWS);
        }
    }

    @Override
    public boolean exists(Path path) {
        // Tests existence by reading the file with a callback that ignores the stream; the read's
        // success is the result.
        return this.cloudStorageFacade.readFile(CloudPath.of(syncDir, path), fileInfo -> { }).success();
    }

    @Override
    public void copy(Path localSource, Path destination, Compressed compressed) throws IOException {
        Path fileToUpload = localSource;
        try {
            // A gzip source is unpacked beside it as <source>.decompressed, and that file is
            // uploaded instead. The finally removes only this temporary file, never the source.
            // Any failure, the unzip included, is rethrown as LordeTiaException.
            if (Compressed.YES == compressed) {
                fileToUpload = Path.of(localSource.toAbsolutePath() + ".decompressed");
                FileSystemUtils.unGzipFile(localSource.toFile(), fileToUpload.toFile());
            }
            this.cloudStorageFacade.upload(fileToUpload, null, CloudPath.asString(syncDir, destination));
        }
        catch (Exception e) {
            throw new LordeTiaException("Failed to copy file to cloud storage: " + localSource.toString(), e);
        }
        finally {
            if (Compressed.YES == compressed)
            FileUtils.deleteQuietly(fileToUpload.toFile());
        }

    }

    @Override
    public MoveFileResult moveFile(Path oldPath, Path newPath) {
        // No check is made that the source exists; callers get SUCCESS unless the facade throws.
        this.cloudStorageFacade.moveFile(CloudPath.of(syncDir, oldPath), CloudPath.of(syncDir, newPath));
        return MoveFileResult.SUCCESS;
    }

    @Override
    public Optional<DataSize> size(Path path) {
        // Always empty for cloud storage, which is also the result the interface defines for a
        // missing path.
        return Optional.empty();
    }

    @Override
    public Optional<DataSize> size() {
        return Optional.empty();
    }

    @Override
    public Optional<Long> countFilesInDirectory(Path dir) {
        return Optional.empty();
    }

    @Override
    public Optional<Long> countFiles() {
        return Optional.empty();
    }

    @Override
    public ReadFileResult readFile(Path path, Consumer<FileInfo> callback) {
        // The facade's file info is rewrapped with isRemote set to true, and a failed read maps to
        // fileNotFound.
        CloudStorage.ReadFileResult result = this.cloudStorageFacade.readFile(CloudPath.of(syncDir, path), fileInfo -> callback.accept(new FileInfo(fileInfo.inputStream(), fileInfo.contentType(), true)));

        return result.success() ? ReadFileResult.successful() : ReadFileResult.fileNotFound();
    }

    @Override
    public void withFile(Path path, WithFileInfoCallback callback) throws Exception {
        String fileName = path.getFileName().toString();
        File tmpAttachmentFile = null;
        try {
            // The file name is the temp file's suffix, so the extension survives for
            // probeContentType. Example: report.pdf becomes something like
            // attachment_123report.pdf.
            tmpAttachmentFile = File.createTempFile("attachment_", fileName);
            Path tmpAttachmentFilePath = tmpAttachmentFile.toPath();

            ReadFileResult readFileResult = this.readFile(path, fileInfo -> {
                try (OutputStream out = Files.newOutputStream(tmpAttachmentFilePath)) {
                    IOUtils.copy(fileInfo.inputStream(), out);
                }
                catch (IOException e) {
                    // A Consumer cannot throw IOException, so the error is wrapped in the
                    // unchecked LordeTiaException.
                    throw new LordeTiaException("Failed to read file: " + fileName, e);
                }
            });

            // A missing cloud file throws here, whereas the local withFile just skips the
            // callback.
            if (!readFileResult.success()) {
                throw new LordeTiaException("Failed to read local copy of cloud file: " + path);
            }

            callback.accept(new WithFileInfo(tmpAttachmentFilePath, Files.probeContentType(tmpAttachmentFilePath)));
        }
        finally {
            // deleteQuietly accepts null, which covers a createTempFile failure before the
            // variable is assigned.
            FileUtils.deleteQuietly(tmpAttachmentFile);
        }
    }

    @Override
    public Config config() {
        return config;
    }
}
