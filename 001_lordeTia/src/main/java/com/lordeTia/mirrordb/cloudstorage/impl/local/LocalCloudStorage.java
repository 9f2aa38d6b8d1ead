/*
 * Stores cloud objects as plain files beneath a root directory, treating each object name as a
 * path relative to that root and each URL as the container URL plus a name. Uploads copy files in,
 * and the row count of each file is kept as a user-defined file attribute that deletion reads back
 * to report how many rows it removed. Bulk deletes walk the tree, remove matching files one by one
 * through the single-file delete, then prune directories that became empty. Listing, existence
 * checks and moves all convert between absolute paths and root-relative names with '/' separators.
 */
package com.lordeTia.mirrordb.cloudstorage.impl.local;

import com.lordeTia.mirrordb.cloudstorage.CloudPath;
import com.lordeTia.mirrordb.cloudstorage.CloudStorage;
import com.lordeTia.mirrordb.cloudstorage.Directory;
import com.lordeTia.mirrordb.cloudstorage.UploadResult;
import com.lordeTia.mirrordb.cloudstorage.impl.FileNameUtils;
import com.lordeTia.service.LordeTiaException;
import com.lordeTia.service.mirror.Counts;
import com.lordeTia.util.FileSystemUtils;
import com.lordeTia.util.ObjectHolder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalCloudStorage implements CloudStorage {

	private final Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * Root of the storage; every object name, prefix and cloud path is resolved against it.
	 */
	private final Path dir;
	/**
	 * Held with '/' separators: the constructor converts backslashes, e.g. "C:\store" becomes
	 * "C:/store", and containerUrl(name) appends "/" plus the name.
	 */
	private final String containerUrl;

	public LocalCloudStorage(final Path dir, final String containerUrl) {
		this.dir = dir;
		this.containerUrl = containerUrl.replace('\\', '/');
	}

	/**
	 * There is no remote API to call, so this does nothing.
	 */
	@Override
	public void callApi() {}

	@Override
	public String getName() {
		return "Local";
	}

	/**
	 * Name of the user-defined file attribute ("user:" view of java.nio) in which upload stores
	 * the row count and getRowAttribute reads it back.
	 */
	@Override
	public String attributeRows() {
		return "user:sm-rows";
	}

	@Override
    public UploadResult upload(final Path path, final Long rowCount, final String fileNameInCloud) {
        // The cloud name is used directly as a path under the root, so "a/b.csv" lands in
        // dir/a/b.csv.
        final File destFile = new File(dir.toFile(), fileNameInCloud);

        try {
            // A name ending in a separator denotes a directory: it is created with its parents,
            // and the source path is not read.
            if (fileNameInCloud.endsWith("/") || fileNameInCloud.endsWith("\\")) {
                FileUtils.forceMkdir(destFile);
            } else {
                FileUtils.copyFile(path.toFile(), destFile);

                // The count is stored as UTF-8 decimal text, e.g. 42 becomes the bytes of "42"; a
                // null count leaves no attribute, so later deletes report zero rows for this file.
                if (rowCount != null) {
                    Files.setAttribute(destFile.toPath(), attributeRows(), rowCount.toString().getBytes(StandardCharsets.UTF_8));
                }
            }

            return new UploadResult(containerUrl(fileNameInCloud), fileNameInCloud);
        } catch (final IOException e) {
			throw new LordeTiaException("Local storage: Failed to upload a file to " + destFile.getAbsolutePath(), e);
		}
	}

	@Override
	public SingleFileDeletedResult delete(final String path, final DeleteCountConfig deleteCountConfig) {
		final File destFile = new File(dir.toFile(), path);
		try {
            final Path toDelete = destFile.toPath();
            // A directory can only be removed when empty; otherwise Files.delete throws
            // DirectoryNotEmptyException, which is turned into the project's exception of that
            // name below.
            if (Files.isDirectory(toDelete)) {
                Files.delete(toDelete);
            }

            // The row count is read before deletion because the attribute disappears with the
            // file; a missing file or attribute yields an empty value and thus Counts.ZERO.
            final Optional<Integer> rowAttribute = getRowAttribute(destFile, deleteCountConfig);

            boolean deleted = false;
            // Only an entry that still exists counts as deleted, so a missing name returns deleted
            // false with zero rows instead of failing; an empty directory removed above no longer
            // exists here and is also reported as not deleted.
            if (destFile.exists()) {
                FileUtils.delete(destFile);
                deleted = true;
            }

            return new SingleFileDeletedResult(deleted, rowAttribute.map(Counts::newWithDeletedCount).orElse(Counts.ZERO));
		} catch (final DirectoryNotEmptyException e) {
			throw new com.lordeTia.mirrordb.cloudstorage.impl.DirectoryNotEmptyException(path);
		} catch (final IOException e) {
			throw new LordeTiaException("Local storage: Failed to delete a file to " + destFile.getAbsolutePath(), e);
		}
	}

	@Override
	public DeleteResult deleteIf(final Predicate<String> filter, final DeleteCountConfig deleteCountConfig) {
		// An empty prefix starts the walk at the storage root, so the predicate alone decides
		// which files are deleted.
		return deleteIf("", filter, DeleteOptions.from(deleteCountConfig));
	}

	@Override
	public DeleteResult deleteByPrefix(final String prefix, final DeleteCountConfig deleteCountConfig) {
		// The always-true predicate leaves the prefix check in the private overload as the only
		// filter.
		return deleteIf(prefix, it -> true, DeleteOptions.from(deleteCountConfig));
	}

	@Override
	public DeleteResult deleteIf(final Predicate<String> filter, final DeleteOptions deleteOptions) {
		return deleteIf("", filter, deleteOptions);
	}

	private DeleteResult deleteIf(final String prefix, final Predicate<String> filter, final DeleteOptions deleteOptions) {
		// The holders let the forEach lambda update the totals, since a lambda cannot assign local
		// variables.
		final ObjectHolder<Integer> deleteCount = new ObjectHolder<>(0);
		final ObjectHolder<Counts> counts = new ObjectHolder<>(Counts.ZERO);

		// Only the subtree of the directory taken from the prefix is walked; the full prefix is
		// still matched against each file name below.
		final String dir = Directory.extractFromPath(prefix).path();
		final Path rootDir = this.dir.resolve(dir);
		// A non-recursive delete walks to depth 1, which covers only the direct children of
		// rootDir.
		final int maxDepth = deleteOptions.recursive() ? Integer.MAX_VALUE : 1;

		// If the start directory is missing there is nothing to delete, and the result is zero
		// files with Counts.ZERO.
		if (Files.exists(rootDir)) {
            try (final Stream<Path> stream = Files.walk(rootDir, maxDepth)) {
                stream
                        // Regular files only
                        .filter(entry -> Files.isRegularFile(entry))
                        .map(this::toFileNameRelativeToRootDir)
                        .filter(filter)
                        .filter(it -> FileNameUtils.startsWith(it, prefix))
                        .forEach(fileNameRelativeToRootDir -> {
                            // Each file goes through the single-file delete so its rows are
                            // counted the same way; e.g. two files holding 10 and 5 rows give
                            // deleteCount 2 and counts with 10 and 5 added.
                            final SingleFileDeletedResult result = delete(fileNameRelativeToRootDir, deleteOptions.deleteCountConfig());
                            if (result.deleted()) {
                                counts.setValue(counts.getValue().add(result.rowsDeleted()));
                                deleteCount.setValue(deleteCount.getValue() + 1);
                            }
                        });
            } catch (final Exception e) {
                throw new LordeTiaException("Failed to optionally delete files.", e);
            }

            // Delete empty directories after files have been deleted
            try (final Stream<Path> stream = Files.walk(rootDir, maxDepth)) {
                // The storage root itself is excluded so that it survives even when the walk
                // leaves it empty.
                stream
                        .filter(entry -> Files.isDirectory(entry))
                        .filter(path -> exceptionRethrowingWrapper(() -> !Files.isSameFile(this.dir, path)))
                        .filter(path -> exceptionRethrowingWrapper(() -> FileUtils.isEmptyDirectory(path.toFile())))
                        .forEach(path -> FileSystemUtils.deleteDirectory(path.toFile()));
            } catch (final Exception e) {
                throw new LordeTiaException("Failed to optionally delete files.", e);
            }

			// Remove potentially empty subDir
			if (!Path.of(dir).equals(Directory.ROOT.toPath())) {
                FileSystemUtils.deleteDirectoryIfEmpty(rootDir.toFile());
            }
		}

        return new DeleteResult(deleteCount.getValue(), counts.getValue());
    }

	@Override
    public void withFiles(final WithFileCallback callback) {
        // Walks the whole tree, skipping the root itself, and passes only regular files to the
        // callback.
        try (final Stream<Path> stream = Files.walk(dir)) {
            stream
                    .filter(path -> exceptionRethrowingWrapper(() -> !Files.isSameFile(dir, path)))
                    .filter(entry -> Files.isRegularFile(entry))
                    .forEach(path -> {
                        // The name passed is relative to the root, but the URL uses only the last
                        // path element, so "a/b.csv" gets containerUrl + "/b.csv".
                        callback.accept(toFileNameRelativeToRootDir(path), containerUrl(path.getFileName().toString()));
                    });
        } catch (final Exception e) {
            throw new LordeTiaException("Failed to run and operation on a file.", e);
        }
	}

	@Override
    public void withFilesAndDirs(final String prefix, final WithFileCallback callback) {
        // Like withFiles, but directories are passed as well, in the pre-order that Files.walk
        // produces, so each directory comes before its contents.
        try (Stream<Path> stream = Files.walk(dir)) {
			stream
                    .filter(path -> exceptionRethrowingWrapper(() -> !Files.isSameFile(dir, path)))
                    .forEach(path -> callback.accept(toFileNameRelativeToRootDir(path), containerUrl(path.getFileName().toString())));
		} catch (final Exception e) {
			throw new LordeTiaException("Failed to run and operation on a file.", e);
		}
	}

	@Override
	public boolean fileWithPrefixExists(final String prefix) {
		// The walk starts at the prefix's directory so the rest of the tree is not scanned; if
		// that directory is missing, no file can match.
		final Directory subDir = Directory.extractFromPath(prefix);
		final Path path = Path.of(dir.toString(), subDir.path());

		if (!Files.exists(path)) return false;

		try (final Stream<Path> stream = Files.walk(path)) {
			return stream
                    .filter(entry -> Files.isRegularFile(entry))
                    .anyMatch(it -> {
                        String absolutePath = it.toAbsolutePath().toString();
                        // The root's absolute path is cut off, a leading separator is dropped and
                        // separators become '/', so root /data and file /data/a/b.csv give
                        // "a/b.csv", which the prefix "a/b" matches.
                        String subPath = absolutePath.substring(dir.toAbsolutePath().toString().length());
                        if (subPath.startsWith("/") || subPath.startsWith("\\")) {
                            subPath = subPath.substring(1);
                        }
                        subPath = subPath.replace('\\', '/');

						return absolutePath.startsWith(dir.toAbsolutePath().toString()) && prefix != null && subPath.startsWith(prefix);
					});
		} catch (final Exception e) {
			throw new LordeTiaException("Failed to run and operation on a file.", e);
		}
	}

	@Override
	public MoveFileResult moveFile(final CloudPath source, final CloudPath destination) {
		try {
			final Path sourcePath = dir.resolve(source.toString());
			final Path destinationPath = dir.resolve(destination.toString());

			// A missing source is reported as a result value rather than an exception.
			if (!Files.exists(sourcePath)) return MoveFileResult.sourceDoesNotExist(source.toString());

			// Creates any missing parent directories of the destination so a file can be moved
			// into a folder that does not exist yet.
			FileUtils.forceMkdirParent(destinationPath.toFile());
			// Without options the move fails if the destination exists, which surfaces as
			// LordeTiaException.
			Files.move(sourcePath, destinationPath);
			return MoveFileResult.SUCCESS;
		} catch (final IOException e) {
			throw new LordeTiaException(e);
		}
	}

	@Override
	public void moveFiles(final String sourcePrefix, final String targetPrefix) {
		final Path sourceDir = Path.of(dir.toString(), sourcePrefix);
		final Path targetDir = Path.of(dir.toString(), targetPrefix);
		// When the source folder exists and the target does not, a single directory rename moves
		// everything at once.
		if (Files.exists(sourceDir) && Files.isDirectory(sourceDir) && !Files.exists(targetDir)) {
			try {
				Files.move(sourceDir, targetDir);
				return;
			} catch (final IOException e) {
				throw new LordeTiaException(e);
			}
		}

		// Otherwise each entry under the source prefix is moved to targetPrefix plus its name with
		// sourcePrefix removed by FileNameUtils.getNameWithoutPrefix.
		withFiles(sourcePrefix, (filePath, fileUrl) -> {
			final Path sourceFile = Path.of(dir.toString(), filePath);
			final Path targetPath = Path.of(dir.toString(), targetPrefix, FileNameUtils.getNameWithoutPrefix(filePath, sourcePrefix));

			// Directories are not moved themselves; forceMkdirParent recreates them at the target,
			// and the source ones are pruned when emptied.
			if (Files.isDirectory(sourceFile)) return;

			try {
				FileUtils.forceMkdirParent(targetPath.toFile());
				Files.move(sourceFile, targetPath);

				// Delete potentially empty sub dir
				FileSystemUtils.deleteDirectoryIfEmpty(sourceFile.getParent().toFile());
			} catch (final IOException e) {
				throw new LordeTiaException(e);
			}
		});

		// Once the files are gone, the source directory is removed if it is empty and kept
		// otherwise.
		try {
			final Path sourcePath = Path.of(dir.toString(), sourcePrefix);
			if (Files.isDirectory(sourcePath) && FileUtils.isEmptyDirectory(sourcePath.toFile())) {
				FileSystemUtils.deleteDirectory(sourcePath.toFile());
			}
		} catch (final IOException e) {
			throw new LordeTiaException(e);
		}
	}

	@Override
	public String containerUrl() {
		return containerUrl;
	}

	@Override
	public String containerUrl(final String fileName) {
		return containerUrl + "/" + fileName;
	}

	private String toFileNameRelativeToRootDir(final Path path) {
		try {
            // Both paths are resolved with toRealPath so symlinks and relative segments do not
            // break the prefix strip; the path must exist, or a RuntimeException is thrown.
            final String rootDir = this.dir.toRealPath().toString();
            final boolean endsWithSlash = rootDir.endsWith("/") || rootDir.endsWith("\\");
            final String file = path.toRealPath().toString();
            // One extra character skips the separator after the root unless the root already ends
            // with one, e.g. root /data and /data/x.csv give substring(6) = "x.csv".
            return file
				.substring(rootDir.length() + (endsWithSlash ? 0 : 1))
				.replace('\\', '/');
		} catch (final Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Lets checked exceptions leave stream lambdas as RuntimeException. The callers' catch
	 * (Exception) then wraps them in LordeTiaException.
	 */
	private <T> T exceptionRethrowingWrapper(final ExceptionRethrowingSupplier<T> supplier) {
		try {
			return supplier.call();
		} catch (final Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Like Supplier but allows checked exceptions, for use with exceptionRethrowingWrapper.
	 */
	@FunctionalInterface
	public interface ExceptionRethrowingSupplier<T> {
		T call() throws Exception;
	}

	private Optional<Integer> getRowAttribute(final File file, final DeleteCountConfig deleteCountConfig) {
		// When rows are not counted, the attribute is never read, so no warning is logged for
		// files that lack one.
		if (deleteCountConfig == DeleteCountConfig.DO_NOT_COUNT_ROWS) return Optional.empty();

		try {
			// Reverses the encoding done in upload; a missing attribute, a file system without
			// user attributes or non-numeric text all end in the catch and yield empty, which
			// delete turns into zero rows.
			final String attribute = new String((byte[]) Files.getAttribute(file.toPath(), attributeRows()), StandardCharsets.UTF_8);
			return Optional.of(attribute).map(Integer::parseInt);
		} catch (final Exception e) {
			logger.warn("Failed to retrieve attribute.", e);

			return Optional.empty();
		}
	}

	/**
	 * True because upload creates real directories for names that end in a separator.
	 */
	@Override
	public boolean supportsDirectories() {
		return true;
	}

	@Override
	public boolean apiCanCreateDirectories() {
		return true;
	}

    @Override
    public ReadFileResult readFile(final CloudPath path, final Consumer<FileInfo> callback) {
        final Path absolutePath = dir.resolve(path.toString());

        if (!Files.exists(absolutePath)) {
            return ReadFileResult.fileNotFound();
        }

        // The stream is open only while the callback runs and is closed right after, so the
        // callback must finish reading before it returns; probeContentType may give null when the
        // type cannot be determined.
        try (final InputStream inputStream = Files.newInputStream(absolutePath)) {
            callback.accept(new FileInfo(inputStream, Files.probeContentType(absolutePath)));
        } catch (final IOException e) {
            throw new LordeTiaException("Failed to read file: " + absolutePath, e);
        }

        return ReadFileResult.successful();
    }
}
