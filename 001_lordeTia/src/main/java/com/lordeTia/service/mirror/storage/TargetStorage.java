/*
 * Defines where a synchronization writes its files, with paths relative to the synchronization
 * directory. TargetStorageForLocalFiles and TargetStorageForCloudFiles implement it. Config tells
 * callers whether to check existence before moving and whether the storage is cloud-based.
 * readFile streams a file to a callback and reports a missing file through ReadFileResult.
 * withFile gives its callback a local path together with the content type.
 */
package com.lordeTia.service.mirror.storage;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.Optional;
import java.util.function.Consumer;

import org.springframework.util.unit.DataSize;

public interface TargetStorage {

    boolean exists();

    boolean exists(Path path);

    void createDirectoryIfDoesNotExist(Path path);

    void deleteDirectoryIfEmpty(Path path);

    /**
     *
     * @param source Local source file
     * @param destination path of destination file, relative to synchronization directory
     */
    void copy(Path source, Path destination, Compressed compressed) throws IOException;

    boolean delete(Path path);

    MoveFileResult moveFile(Path oldPath, Path newPath);

    /**
     * get directory or file size
     *
     * Returns Optional.empty if:
     * - path does not exist
     */
    Optional<DataSize> size(Path path);

    /**
     * get synchronization directory size
     *
     * Returns Optional.empty if:
     * - synchronization directory does not exist
     */
    Optional<DataSize> size();

    Optional<Long> countFilesInDirectory(Path dir);

    Optional<Long> countFiles();

    ReadFileResult readFile(Path path, Consumer<FileInfo> callback);

    void withFile(Path path, WithFileInfoCallback callback) throws Exception;

    Config config();

    enum Compressed {
        YES, NO;

        /**
         * Maps a compression flag to the enum. With YES, both implementations gunzip the source
         * during copy.
         */
        public static Compressed fromBoolean(boolean compressed) {
            return compressed ? YES : NO;
        }
    }

    /**
     * Represents TargetStorage configuration
     */
    record Config(
            boolean checkIfExistsBeforeMoving,
            boolean isCloudStorage
    ) {
    }

    record FileInfo(
            InputStream inputStream,
            String contentType,
            boolean isRemote
    ) {
    }

    /**
     * fileNotFound is the false case. The local implementation throws on read errors instead of
     * returning it.
     */
    record ReadFileResult(boolean success) {
        public static ReadFileResult successful() {
            return new ReadFileResult(true);
        }

        public static ReadFileResult fileNotFound() {
            return new ReadFileResult(false);
        }
    }

    @FunctionalInterface
    interface WithFileInfoCallback {
        void accept(WithFileInfo fileInfo) throws Exception;
    }

    record WithFileInfo(
            Path path,
            String contentType) {
    }

    /**
     * The local implementation returns SOURCE_DOES_NOT_EXIST when the old path is absent. The
     * cloud implementation returns SUCCESS whenever its facade call does not throw.
     */
    enum MoveFileResult {
        SUCCESS,
        SOURCE_DOES_NOT_EXIST
    }
}
