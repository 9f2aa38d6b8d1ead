/*
 * Implements CloudStorage with no backing store. Reads succeed with an empty text/plain stream,
 * listings never call back, and every delete reports zero files and zero rows. moveFile reports
 * success without moving anything, and prefix checks return false. upload is the only operation
 * that throws, with IllegalStateException.
 */
package com.lordeTia.mirrordb.cloudstorage.impl;

import com.lordeTia.mirrordb.cloudstorage.CloudPath;
import com.lordeTia.mirrordb.cloudstorage.CloudStorage;
import com.lordeTia.mirrordb.cloudstorage.UploadResult;
import com.lordeTia.service.mirror.Counts;

import java.io.ByteArrayInputStream;
import java.nio.file.Path;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Predicate;

public class CloudStorageNoop implements CloudStorage {

	@Override
	public CloudStorage.ReadFileResult readFile(CloudPath file, Consumer<CloudStorage.FileInfo> callback) {
		// The callback runs before the method returns and gets a zero-length stream, so callers
		// see an empty file rather than fileNotFound.
		callback.accept(new CloudStorage.FileInfo(new ByteArrayInputStream(new byte[0]), "text/plain"));
		return CloudStorage.ReadFileResult.successful();
	}

	@Override
	public String getName() {
		return "Noop Cloud Storage";
	}

	@Override
	public void callApi() {
		// do nothing
	}

	@Override
	public UploadResult upload(Path pathToUpload, Long rowsCount, String fileNameInCloud) {
		throw new IllegalStateException("Not implemented.");
	}
	
	@Override
	public CloudStorage.SingleFileDeletedResult delete(String fileName, DeleteCountConfig deleteCountConfig) {
		// Reports nothing deleted, since nothing is ever stored.
		return new CloudStorage.SingleFileDeletedResult(false, Counts.ZERO);
	}

	@Override
	public CloudStorage.DeleteResult deleteIf(Predicate<String> filesDeletionPredicate, DeleteCountConfig deleteCountConfig) {
		return new CloudStorage.DeleteResult(0, Counts.ZERO);
	}

	@Override
	public CloudStorage.DeleteResult deleteByPrefix(String path, DeleteCountConfig deleteCountConfig) {
		return new CloudStorage.DeleteResult(0, Counts.ZERO);
	}

	@Override
	public CloudStorage.DeleteResult deleteIf(Predicate<String> filesDeletionPredicate, DeleteOptions deleteOptions) {
		return new CloudStorage.DeleteResult(0, Counts.ZERO);
	}

	@Override
	public void withFiles(CloudStorage.WithFileCallback callback) {
		// do nothing
	}

	@Override
	public void withFiles(String parentPath, WithFileCallback callback) {
		// do nothing
	}

	@Override
	public void withFilesStartingWithAndContaining(String parentPath, Optional<String> match, WithFileCallback callback) {
		// The inherited default filters the results of withFiles(callback); that method lists
		// nothing here, so the callback is never invoked.
		CloudStorage.super.withFilesStartingWithAndContaining(parentPath, match, callback);
	}

	@Override
	public void withFilesAndDirs(String parentPath, WithFileCallback callback) {
		// do nothing
	}

	@Override
	public boolean fileWithPrefixExists(String prefix) {
		return false;
	}

	@Override
	public CloudStorage.MoveFileResult moveFile(CloudPath sourcePath, CloudPath targetPath) {
		// Returns SUCCESS even though no source exists, unlike the sourceDoesNotExist result.
		return CloudStorage.MoveFileResult.SUCCESS;
	}

	@Override
	public void moveFiles(String sourcePath, String targetPath) {
		// do nothing
	}

	@Override
	public String containerUrl() {
		return "";
	}

	@Override
	public String containerUrl(String objectName) {
		// Returns the object name unchanged, matching the empty base URL from containerUrl().
		return objectName;
	}

	@Override
	public boolean supportsDirectories() {
		return false;
	}

	@Override
	public boolean apiCanCreateDirectories() {
		return false;
	}

}
