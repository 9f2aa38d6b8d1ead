package com.lordeTia.mirrordb.cloudstorage;

import com.lordeTia.mirrordb.guard.SafeOperation;
import com.lordeTia.mirrordb.guard.UnsafeOperation;
import com.lordeTia.service.mirror.Counts;

import java.io.InputStream;
import java.nio.file.Path;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Predicate;

/**
 * Operations over one storage container. UnsafeOperation marks the methods that delete files;
 * SafeOperation marks the rest.
 */
public interface CloudStorage {

	/**
	 * Callback for a single file in cloud storage
	 */
	interface WithFileCallback extends BiConsumer<String, String> {
		/**
		 * @param filePath Path & name of a file in a cloud storage relative to container root or to some sub-directory.
		 * @param fileUrl URL of the file
		 */
		@Override
		void accept(String filePath, String fileUrl);
	}

	/**
	 * Says whether a delete also reports row counts. ifEnabled runs the given step only for
	 * COUNT_ROWS.
	 */
	enum DeleteCountConfig {
		COUNT_ROWS,
		DO_NOT_COUNT_ROWS;

		public void ifEnabled(Runnable runnable) {
			if (this == COUNT_ROWS) {
				runnable.run();
			}
		}

		public static DeleteCountConfig fromBoolean(boolean enabled) {
			return enabled ? COUNT_ROWS : DO_NOT_COUNT_ROWS;
		}
	}

	/**
	 * Built through the Builder, recursive defaults to true and deleteCountConfig is never null.
	 */
	record DeleteOptions(boolean recursive, DeleteCountConfig deleteCountConfig) {
		public static final DeleteOptions DEFAULT_COUNT_ROWS
			= new DeleteOptions.Builder().setDeleteCountConfig(DeleteCountConfig.COUNT_ROWS).build();
		public static final DeleteOptions DEFAULT_DO_NOT_COUNT_ROWS
			= new DeleteOptions.Builder().setDeleteCountConfig(DeleteCountConfig.DO_NOT_COUNT_ROWS).build();

		/**
		 * Default, when recursive is set to {@code true}
		 */
		public static DeleteOptions from(DeleteCountConfig deleteCountConfig) {
			// Returns one of the two shared constants, both recursive. Any value other than
			// COUNT_ROWS, null included, maps to the non-counting one.
			return deleteCountConfig == DeleteCountConfig.COUNT_ROWS ? DEFAULT_COUNT_ROWS : DEFAULT_DO_NOT_COUNT_ROWS;
		}

		public static Builder builder() {
			return new Builder();
		}

		public static class Builder {
			private static final DeleteCountConfig DELETE_COUNT_CONFIG_DEFAULT = DeleteCountConfig.DO_NOT_COUNT_ROWS;

			private boolean recursive = true;
			private DeleteCountConfig deleteCountConfig;

			private Builder() {
				this.deleteCountConfig = DELETE_COUNT_CONFIG_DEFAULT;
			}

			public Builder setRecursive(boolean recursive) {
				this.recursive = recursive;
				return this;
			}

			public Builder setDeleteCountConfig(DeleteCountConfig deleteCountConfig) {
				// Null falls back to the default instead of failing.
				this.deleteCountConfig = Objects.requireNonNullElse(deleteCountConfig, DELETE_COUNT_CONFIG_DEFAULT);
				return this;
			}

			public DeleteOptions build() {
				return new DeleteOptions(recursive, deleteCountConfig);
			}
		}
	}

	/**
	 * A false success means the file did not exist.
	 */
	record ReadFileResult(boolean success) {
		/**
		 * @return the file existed and was read
		 */
		public static ReadFileResult successful() {
			return new ReadFileResult(true);
		}

		/**
		 * @return the file to read did not exist
		 */
		public static ReadFileResult fileNotFound() {
			return new ReadFileResult(false);
		}
	}

	record FileInfo(InputStream inputStream, String contentType) {}

	record SingleFileDeletedResult(
		boolean deleted,
		Counts rowsDeleted
	) {
	}

	record DeleteResult(
		long filesDeleted,
		Counts rowsDeleted) {
	}

	record MoveFileResult(
		boolean moved,
		String error
	) {
		/**
		 * On success the error is an empty string, not null.
		 */
		public static final MoveFileResult SUCCESS = new MoveFileResult(true, "");

		public static MoveFileResult sourceDoesNotExist(String source) {
			// A null source shows as empty text in the message.
			return new MoveFileResult(false, "Source file does not exist: " + Objects.requireNonNullElse(source, ""));
		}
	}

	@SafeOperation
	CloudStorage.ReadFileResult readFile(CloudPath file, Consumer<CloudStorage.FileInfo> callback);

	@SafeOperation
	String getName();

	@SafeOperation
	default String attributeRows() {
		// Attribute name used for row counts, "sm-rows" unless an implementation overrides it.
		return "sm-rows";
	}

	/**
	 * Call the API to check if it's available.
	 */
	@SafeOperation
	void callApi();

	@SafeOperation
	UploadResult upload(Path pathToUpload, Long rowsCount, String fileNameInCloud);

	@UnsafeOperation
	SingleFileDeletedResult delete(String fileName, DeleteCountConfig deleteCountConfig);

	@UnsafeOperation
	DeleteResult deleteIf(Predicate<String> fileNamePredicate, DeleteCountConfig deleteCountConfig);

	@UnsafeOperation
	DeleteResult deleteByPrefix(String path, DeleteCountConfig deleteCountConfig);

	/**
	 * This overload takes full options, so callers can also turn recursion off.
	 */
	@UnsafeOperation
	DeleteResult deleteIf(Predicate<String> pathPredicate, DeleteOptions deleteOptions);

	/**
	 * Invokes the callback for files in the container.
	 */
	@SafeOperation
	void withFiles(WithFileCallback callback);

	/**
	 * @param callback two parameters: file name and URL of the file. Name contains sub-directories if there are any.
	 * @param parentDirPrefix parent directory to process the files beneath. Path relative to container root.
	 */
	@SafeOperation
	default void withFiles(final String parentDirPrefix, WithFileCallback callback) {
		// Filters the full listing on the client side, so every file in the container is still
		// listed. Null names are dropped, and a null prefix accepts every name.
		withFiles((fileName, fileUrl) -> {
			if (fileName != null && (parentDirPrefix == null || fileName.startsWith(parentDirPrefix))) {
				callback.accept(fileName, fileUrl);
			}
		});
	}

	@SafeOperation
	void withFilesAndDirs(String parentDirPrefix, WithFileCallback callback);

	/**
	 * @param callback two parameters: file name and URL of the file. Name contains sub-directories if there are any.
	 * @param parentDirPrefix parent directory to process the files beneath. Path is relative to container root.
	 * @param match to filter amongst files
	 */
	@SafeOperation
	default void withFilesStartingWithAndContaining(String parentDirPrefix, Optional<String> match, WithFileCallback callback) {
		// Uses the same prefix filtering plus an optional substring, and an empty Optional accepts
		// any name. For example, prefix "a/" with match "_sync" keeps "a/x_sync.csv" and drops
		// "b/x_sync.csv".
		withFiles((fileName, fileUrl) -> {
			if (fileName != null
				&& (parentDirPrefix == null || fileName.startsWith(parentDirPrefix))
				&& (match.isEmpty() || fileName.contains(match.get()))) {
				callback.accept(fileName, fileUrl);
			}
		});
	}

	@SafeOperation
	MoveFileResult moveFile(CloudPath sourceCloudPath, CloudPath targetCloudPath);

	/**
	 * Moves all files within the specified source prefix to the target prefix.
	 * <p>
	 * Example 1:
	 * Given:
	 * <ul>
	 *   <li><b>sourcePrefix</b>: {@code "incoming"} (Source directory to move from)</li>
	 *   <li><b>targetPrefix</b>: {@code "processed"} (Target directory to move to)</li>
	 *   <li><b>Objects List</b>:
	 *     <ul>
	 *       <li>{@code "incoming/files/metadata/key_123"}</li>
	 *       <li>{@code "incoming/other/key_456"}</li>
	 *       <li>{@code "other_path/key_789"}</li>
	 *     </ul>
	 *   </li>
	 * </ul>
	 * The expected result after moving:
	 * <ul>
	 *   <li>{@code "processed/files/metadata/key_123"}</li>
	 *   <li>{@code "processed/other/key_456"}</li>
	 * </ul>
	 * Example 2:
	 * Given:
	 * <ul>
	 *   <li><b>sourcePrefix</b>: {@code "incoming"} (Source directory to move from)</li>
	 *   <li><b>targetPrefix</b>: {@code "processed"} (Target directory to move to)</li>
	 *   <li><b>Objects List</b>:
	 *     <ul>
	 *       <li>{@code "incoming/key_123"}</li>
	 *       <li>{@code "incoming/key_456"}</li>
	 *     </ul>
	 *   </li>
	 * </ul>
	 * The expected result after moving:
	 * <ul>
	 *   <li>{@code "processed/key_123"}</li>
	 *   <li>{@code "processed/key_456"}</li>
	 * </ul>
	 *
	 * @param sourcePrefix the prefix of the source directory. It must not end with a slash ("/").
	 * @param targetPrefix the prefix of the target directory. It must not end with a slash ("/").
	 */
	@SafeOperation
	void moveFiles(String sourcePrefix, String targetPrefix);

	@SafeOperation
	boolean fileWithPrefixExists(String prefix);

	/**
	 * @return copy of container url [blob storage / AWS S3 bucket / GCP bucket]
	 */
	@SafeOperation
	String containerUrl();

	/**
	 * @return copy of the container URL with the specified object name.
	 */
	@SafeOperation
	String containerUrl(String objectName);

	/**
	 * @return {@code true} if cloud storage supports directories, {@code false} otherwise
	 */
	@SafeOperation
	boolean supportsDirectories();

	/**
	 * @return {@code true} if cloud storage API allows for creating directories, {@code false} otherwise
	 */
	@SafeOperation
	boolean apiCanCreateDirectories();
}
