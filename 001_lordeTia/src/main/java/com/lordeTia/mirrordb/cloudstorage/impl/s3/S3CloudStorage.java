package com.lordeTia.mirrordb.cloudstorage.impl.s3;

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
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.core.sync.RequestBody;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.CopyObjectRequest;
import software.amazon.awssdk.services.s3.model.Delete;
import software.amazon.awssdk.services.s3.model.DeleteObjectRequest;
import software.amazon.awssdk.services.s3.model.DeleteObjectsRequest;
import software.amazon.awssdk.services.s3.model.DeleteObjectsResponse;
import software.amazon.awssdk.services.s3.model.GetObjectRequest;
import software.amazon.awssdk.services.s3.model.HeadObjectRequest;
import software.amazon.awssdk.services.s3.model.HeadObjectResponse;
import software.amazon.awssdk.services.s3.model.ListBucketsRequest;
import software.amazon.awssdk.services.s3.model.ListObjectsV2Request;
import software.amazon.awssdk.services.s3.model.ListObjectsV2Response;
import software.amazon.awssdk.services.s3.model.NoSuchKeyException;
import software.amazon.awssdk.services.s3.model.ObjectIdentifier;
import software.amazon.awssdk.services.s3.model.PutObjectRequest;
import software.amazon.awssdk.services.s3.model.S3Object;

public class S3CloudStorage implements CloudStorage {

	private final Logger logger = LoggerFactory.getLogger(getClass());
	private final AwsS3StorageConfig s3StorageConfig;
	private final S3Client s3Client;
	/**
	 * Fixed at construction from the bucket name; containerUrl and upload results prefix keys with
	 * it.
	 */
	private final String bucketUrl;

	public S3CloudStorage(
			AwsS3StorageConfig s3StorageConfig,
			S3Client s3Client
	) {
		this.s3StorageConfig = s3StorageConfig;
		this.s3Client = s3Client;
		this.bucketUrl = "s3://" + s3StorageConfig.bucketName();
	}

	/**
	 * Hands the object stream to the callback inside try-with-resources, so the stream is closed
	 * as soon as the callback returns and must be consumed during the call. A missing key yields
	 * fileNotFound instead of an exception.
	 */
	@Override
	public ReadFileResult readFile(CloudPath path, Consumer<FileInfo> callback) {
		final var request = GetObjectRequest.builder()
				.bucket(s3StorageConfig.bucketName())
				.key(path.toString())
				.build();
		try (InputStream inputStream = s3Client.getObject(request)) {
			callback.accept(new FileInfo(inputStream, path.getContentType()));
		} catch (NoSuchKeyException e) {
			return ReadFileResult.fileNotFound();
		} catch (IOException e) {
			throw new LordeTiaException("Failed to read file: " + path, e);
		}
		return ReadFileResult.successful();
	}

	@Override
	public String getName() {
		return "Amazon S3";
	}

	/**
	 * Metadata key under which upload stores the row count and getRowAttribute reads it back.
	 */
	@Override
	public String attributeRows() {
		return "sm-rows";
	}

	/**
	 * Issues a bucket listing and discards the result, so the call either succeeds or throws the
	 * client's exception.
	 */
	@Override
	public void callApi() {
		s3Client.listBuckets(ListBucketsRequest.builder().build());
	}

	@Override
	public UploadResult upload(Path path, Long rowCount, String fileNameInCloud) {
		try {
			final var putObjectRequestBuilder = PutObjectRequest.builder()
					.bucket(s3StorageConfig.bucketName())
					.key(fileNameInCloud);
			// For rowCount 500 the object gets metadata sm-rows=500; a null count adds no
			// metadata, so later counting deletes find nothing for this object.
			if (rowCount != null)
				putObjectRequestBuilder.metadata(Map.of(attributeRows(), rowCount.toString()));
			final PutObjectRequest putObjectRequest = putObjectRequestBuilder.build();
			// Directory-style keys get an empty body and the local path is never read; every other
			// key uploads the file at path.
			if (Directory.isDirectory(fileNameInCloud)) {
				s3Client.putObject(putObjectRequest, RequestBody.empty());
			} else {
				s3Client.putObject(putObjectRequest, path);
			}
			final String url = bucketUrl + "/" + fileNameInCloud;

			return new UploadResult(url, fileNameInCloud);
		} catch (Exception e) {
			throw new LordeTiaException("Failed to upload file to Amazon S3.", e);
		}
	}

	/**
	 * Reads the row count before deleting, because the metadata is gone afterwards. Returns
	 * deleted=true whenever the request does not throw, with Counts.ZERO when no count was read.
	 */
	@Override
	public CloudStorage.SingleFileDeletedResult delete(String path, DeleteCountConfig deleteCountConfig) {
		try {
			logger.info("Deleting a file: {}", path);
			final Optional<Integer> rowsCount = getRowAttribute(path, deleteCountConfig);
			final DeleteObjectRequest deleteObjectRequest = DeleteObjectRequest.builder()
					.bucket(s3StorageConfig.bucketName())
					.key(path)
					.build();
			s3Client.deleteObject(deleteObjectRequest);
			logger.debug("Deleted a file from {} ({}): {}", getName(), s3StorageConfig.bucketName(), path);
			return new CloudStorage.SingleFileDeletedResult(true, rowsCount.map(Counts::newWithDeletedCount).orElse(Counts.ZERO));
		} catch (Exception e) {
			throw new LordeTiaException("Failed to delete file from Amazon S3.", e);
		}
	}

	/**
	 * Sends a HEAD request only when the config enables it and the caller did not pass
	 * DO_NOT_COUNT_ROWS. A missing metadata entry gives empty, while a non-numeric value makes
	 * parseInt throw.
	 */
	private Optional<Integer> getRowAttribute(String fileName, DeleteCountConfig deleteCountConfig) {
		if (s3StorageConfig.retrieveRowCountBeforeDelete() && deleteCountConfig != DeleteCountConfig.DO_NOT_COUNT_ROWS) {
			final HeadObjectRequest headObjectRequest = HeadObjectRequest.builder()
					.bucket(s3StorageConfig.bucketName())
					.key(fileName)
					.build();
			final HeadObjectResponse headObjectResponse = s3Client.headObject(headObjectRequest);
			return Optional.ofNullable(headObjectResponse.metadata().get(attributeRows())).map(Integer::parseInt);
		} else {
			return Optional.empty();
		}
	}

	@Override
	public DeleteResult deleteIf(Predicate<String> filter, DeleteCountConfig deleteCountConfig) {
		return deleteIf("", filter, CloudStorage.DeleteOptions.from(deleteCountConfig));
	}

	@Override
	public DeleteResult deleteByPrefix(String prefix, DeleteCountConfig deleteCountConfig) {
		// An always-true filter together with the prefix selects every non-directory key under it,
		// with recursion as set by DeleteOptions.from.
		return deleteIf(prefix, it -> true, CloudStorage.DeleteOptions.from(deleteCountConfig));
	}

	@Override
	public DeleteResult deleteIf(Predicate<String> filter, DeleteOptions deleteOptions) {
		return deleteIf("", filter, deleteOptions);
	}

	/**
	 * Issues one DeleteObjects request per non-empty listing page, so the batch size follows the
	 * listing page size. Trailing-slash keys are filtered out. Row counting here needs an explicit
	 * COUNT_ROWS plus the config flag, and each key then costs one extra HEAD request.
	 * deletedCount adds the keys the service reports as deleted, not the keys that were requested.
	 */
	private DeleteResult deleteIf(String prefix, Predicate<String> filter, DeleteOptions deleteOptions) {
		final DeleteCountConfig deleteCountConfig = deleteOptions.deleteCountConfig();
		final boolean countRows = deleteCountConfig == DeleteCountConfig.COUNT_ROWS && s3StorageConfig.retrieveRowCountBeforeDelete();
		// Mutable holders let the batch lambda accumulate totals, since captured locals must be
		// effectively final.
		final IntegerHolder deletedCount = new IntegerHolder();
		final ObjectHolder<Counts> counts = new ObjectHolder<>(Counts.ZERO);
		withFilesAndDirs(
				prefix,
				filter.and(Predicate.not(S3SdkUtils::isDirectory)),
				deleteOptions.recursive(),
				(filePath, fileUrl) -> {},
				objectIdentifiers -> {
					if (!objectIdentifiers.isEmpty()) {
						if (countRows) {
							for (final var objectIdentifier : objectIdentifiers) {
								counts.setValue(
										counts.getValue().add(
												Counts.newWithDeletedCount(getRowAttribute(objectIdentifier.key(), deleteCountConfig))
										)
								);
							}
						}
						final var deleteObjectsRequest = DeleteObjectsRequest.builder()
								.bucket(s3StorageConfig.bucketName())
								.delete(Delete.builder().objects(objectIdentifiers).build())
								.build();
						final var deleteObjectsResponse = s3Client.deleteObjects(deleteObjectsRequest);
						deletedCount.increment(deleteObjectsResponse.deleted().size());
					}
					logger.debug("Deleted files from S3. Count={}.", deletedCount);
				}
		);
		logger.debug("Deleted files from S3. Total count={}.", deletedCount);
		return new DeleteResult(deletedCount.getValue(), counts.getValue());
	}

	@Override
	public void withFiles(WithFileCallback callback) {
		withFiles("", callback);
	}

	@Override
	public void withFiles(String prefix, WithFileCallback callback) {
		withFilesAndDirs(prefix, it -> true, true, callback, it -> {});
	}

	@Override
	public void withFilesAndDirs(String prefix, WithFileCallback callback) {
		withFilesAndDirs(prefix, it -> true, true, callback, it -> {});
	}

	/**
	 * The request prefix is normalised through Directory.extractFromPath, but returned keys are
	 * re-checked against the raw prefix with FileNameUtils.startsWith. A non-recursive walk sets
	 * the '/' delimiter, so keys below the next slash come back as common prefixes and never reach
	 * the callbacks; a recursive walk passes null, meaning no delimiter.
	 */
	private void withFilesAndDirs(
			String prefix,
			Predicate<String> filter,
			boolean recursive,
			WithFileCallback callback,
			Consumer<List<ObjectIdentifier>> filesBatchCallback
	) {
		String continuationToken = null;
		boolean hasNext = true;
		while (hasNext) {
			final var listObjectsV2Response = s3Client.listObjectsV2(
					ListObjectsV2Request.builder()
							.bucket(s3StorageConfig.bucketName())
							.prefix(Directory.extractFromPath(prefix).path())
							.delimiter(!recursive ? "/" : null)
							.continuationToken(continuationToken)
							.build()
			);
			// peek runs the per-file callback while toList drains the stream, so every file
			// callback on a page runs before that page's batch callback.
			final List<ObjectIdentifier> objectIdentifiers = listObjectsV2Response.contents().stream()
					.map(S3Object::key)
					.filter(it -> FileNameUtils.startsWith(it, prefix))
					.filter(filter)
					.map(it -> ObjectIdentifier.builder().key(it).build())
					.peek(it -> callback.accept(it.key(), containerUrl(it.key())))
					.toList();
			// The batch callback runs for every page, including empty ones.
			filesBatchCallback.accept(objectIdentifiers);
			continuationToken = listObjectsV2Response.nextContinuationToken();
			logger.debug("Then next continuation token in response: {}", continuationToken);
			// The loop ends on the first response without a continuation token, which marks the
			// last page.
			hasNext = continuationToken != null;
		}
	}

	/**
	 * Asks for at most two keys. Two results prove there is a key other than the prefix itself; a
	 * single result counts only when it is not exactly the prefix. For example, prefix a/ with
	 * only a/ stored gives false, while a/ plus a/x gives true.
	 */
	@Override
	public boolean fileWithPrefixExists(String prefix) {
		final ListObjectsV2Response listObjectsV2Response = s3Client.listObjectsV2(
				ListObjectsV2Request.builder()
						.bucket(s3StorageConfig.bucketName())
						.prefix(prefix)
						.maxKeys(2)
						.build()
		);
		return listObjectsV2Response.keyCount() == 2 ||
				(listObjectsV2Response.keyCount() == 1 && !Objects.equals(listObjectsV2Response.contents().getFirst().key(), prefix));
	}

	/**
	 * Copies within the same bucket and then deletes the source without row counting. A missing
	 * source returns sourceDoesNotExist before anything is deleted.
	 */
	@Override
	public MoveFileResult moveFile(CloudPath source, CloudPath destination) {
		final var copyObjectRequest = CopyObjectRequest.builder()
				.sourceBucket(s3StorageConfig.bucketName())
				.sourceKey(source.toString())
				.destinationBucket(s3StorageConfig.bucketName())
				.destinationKey(destination.toString())
				.build();
		try {
			s3Client.copyObject(copyObjectRequest);
		} catch (NoSuchKeyException e) {
			return MoveFileResult.sourceDoesNotExist(source.toString());
		}
		delete(source.toString(), CloudStorage.DeleteCountConfig.DO_NOT_COUNT_ROWS);
		return MoveFileResult.SUCCESS;
	}

	/**
	 * Walks every key under sourcePrefix recursively and copies it to targetPrefix followed by the
	 * remainder that FileNameUtils.getNameWithoutPrefix returns.
	 */
	@Override
	public void moveFiles(final String sourcePrefix, final String targetPrefix) {
		withFiles(sourcePrefix, (filePath, fileUrl) -> {
			final var copyObjectRequest = CopyObjectRequest.builder()
					.sourceBucket(s3StorageConfig.bucketName())
					.sourceKey(filePath)
					.destinationBucket(s3StorageConfig.bucketName())
					.destinationKey(targetPrefix + FileNameUtils.getNameWithoutPrefix(filePath, sourcePrefix))
					.build();
			s3Client.copyObject(copyObjectRequest);
		});
		// Deletion starts only after all copies have run; a copy that throws leaves the walk
		// early, and the sources are kept.
		deleteByPrefix(sourcePrefix, CloudStorage.DeleteCountConfig.DO_NOT_COUNT_ROWS);
	}

	@Override
	public String containerUrl() {
		return bucketUrl;
	}

	@Override
	public String containerUrl(String fileName) {
		return bucketUrl + "/" + fileName;
	}

	/**
	 * Reports no native directory support; directory-style keys are ordinary objects here.
	 */
	@Override
	public boolean supportsDirectories() {
		return false;
	}

	@Override
	public boolean apiCanCreateDirectories() {
		return false;
	}
}
