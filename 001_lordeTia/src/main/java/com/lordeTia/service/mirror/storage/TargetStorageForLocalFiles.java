/*
 * Implements TargetStorage on the local file system, rooted at dir. Every path goes through
 * resolveAbsolutePath: relative paths land under dir and absolute paths are used as given, so copy
 * can take an absolute source and a relative destination. A missing path yields empty sizes and
 * counts, fileNotFound or SOURCE_DOES_NOT_EXIST, not an exception.
 */
package com.lordeTia.service.mirror.storage;

import com.lordeTia.service.LordeTiaException;
import com.lordeTia.util.FileSystemUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.function.Consumer;

import org.apache.commons.io.FileUtils;
import org.springframework.util.unit.DataSize;

public class TargetStorageForLocalFiles implements TargetStorage {

    /**
     * Local storage asks callers to check existence before moving and is not cloud storage.
     */
    private static final Config config = new Config(true, false);

    private final Path dir;

    public TargetStorageForLocalFiles(Path dir) {
        this.dir = dir;
    }

    @Override
    public boolean exists() {
        // The sync directory is FileSystemUtils.currentDirectory() resolved against dir. size()
        // and countFiles() use the same path.
        return Files.exists(resolveAbsolutePath(FileSystemUtils.currentDirectory()));
    }

    @Override
    public void createDirectoryIfDoesNotExist(Path path) {
        File newDir = resolveAbsolutePath(path).toFile();
        FileSystemUtils.createDirIfDoesNotExist(newDir);
    }

    @Override
    public void copy(Path localSource, Path destination, Compressed compressed) throws IOException {
        File sourceFile = resolveAbsolutePath(localSource).toFile();
        File destinationFile = resolveAbsolutePath(destination).toFile();
        // A gzip source is unpacked straight into the destination; otherwise the bytes are copied
        // unchanged.
        if (Compressed.YES == compressed) {
            FileSystemUtils.unGzipFile(sourceFile, destinationFile);
        }
        else {
            FileUtils.copyFile(sourceFile, destinationFile);
        }
    }

    @Override
    public boolean delete(Path path) {
        return FileUtils.deleteQuietly(resolveAbsolutePath(path).toFile());
    }

    @Override
    public boolean exists(Path path) {
        return Files.exists(resolveAbsolutePath(path));
    }

    @Override
    public void deleteDirectoryIfEmpty(Path path) {
        FileSystemUtils.deleteDirectoryIfEmpty(resolveAbsolutePath(path).toFile());
    }

    @Override
    public MoveFileResult moveFile(Path oldPath, Path newPath) {
        Path source = resolveAbsolutePath(oldPath);
        // Checked here so that a missing source comes back as a result instead of failing inside
        // FileSystemUtils.moveFile.
        if (!Files.exists(source)) {
            return MoveFileResult.SOURCE_DOES_NOT_EXIST;
        }

        FileSystemUtils.moveFile(source.toFile(), resolveAbsolutePath(newPath).toFile());
        return MoveFileResult.SUCCESS;
    }

    @Override
    public Optional<DataSize> size(Path path) {
        Path absolutePath = resolveAbsolutePath(path);
        if (!Files.exists(absolutePath)) {
            return Optional.empty();
        }

        DataSize dataSize;
        // A directory's size is summed by sizeOfDirectory, while a single file is measured with
        // size.
        if (Files.isDirectory(absolutePath)) {
            dataSize = FileSystemUtils.sizeOfDirectory(absolutePath);
        }
        else {
            dataSize = FileSystemUtils.size(absolutePath);
        }

        return Optional.of(dataSize);
    }

    @Override
    public Optional<DataSize> size() {
        return size(FileSystemUtils.currentDirectory());
    }

    @Override
    public Optional<Long> countFilesInDirectory(Path dir) {
        Path absolutePath = resolveAbsolutePath(dir);
        if (!Files.exists(absolutePath)) {
            return Optional.empty();
        }

        Long count = FileSystemUtils.countFilesInDirectory(absolutePath.toFile(), true);

        return Optional.of(count);
    }

    @Override
    public Optional<Long> countFiles() {
        return countFilesInDirectory(FileSystemUtils.currentDirectory());
    }

    @Override
    public ReadFileResult readFile(Path path, Consumer<FileInfo> callback) {
        Path absolutePath = resolveAbsolutePath(path);
        if (!Files.exists(absolutePath)) {
            return ReadFileResult.fileNotFound();
        }

        // The stream is open only while the callback runs and closes right after, so the callback
        // must consume it there. isRemote is false.
        try (InputStream inputStream = Files.newInputStream(absolutePath)) {
            callback.accept(new FileInfo(inputStream, Files.probeContentType(absolutePath), false));
        }
        catch (IOException e) {
            // I/O errors while opening, probing or closing the file become LordeTiaException, not
            // fileNotFound.
            throw new LordeTiaException("Failed to read file: " + absolutePath, e);
        }

        return ReadFileResult.successful();
    }

    @Override
    public void withFile(Path path, WithFileInfoCallback callback) throws Exception {
        Path absolutePath = resolveAbsolutePath(path);
        // The callback receives the real file path, not a copy, and is skipped without error when
        // the file is missing.
        if (Files.exists(absolutePath)) {
            String contentType = Files.probeContentType(absolutePath);
            callback.accept(new WithFileInfo(absolutePath, contentType));
        }
    }

    @Override
    public Config config() {
        return config;
    }

    /**
     * Example: with dir /data/sync, the path a/b.txt becomes /data/sync/a/b.txt, while /tmp/x.gz
     * is returned unchanged.
     */
    protected Path resolveAbsolutePath(Path path) {
        if (path.isAbsolute()) {
            return path;
        }
        return this.dir.resolve(path);
    }

}
