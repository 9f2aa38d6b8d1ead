/*
 * Supplies neutral values for every setting: blank strings, empty optionals, zero max rows and
 * compression turned on. Because failIfInitializationFails is false, a client build that fails
 * with these values is logged, and storageClient falls back to a NoopStorage instead of throwing.
 */
package com.lordeTia.mirrordb.cloudstorage.impl.gcp;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Optional;

public class GcpStorageConfigNoop implements GcpStorageConfig {

		@Override
		public int getFileMaxRows() {
			return 0;
		}

		@Override
		public boolean useCompression() {
			return true;
		}

		@Override
		public String projectId() {
			return "";
		}

		@Override
		public String blobUrl() {
			return "";
		}

		@Override
		public String bucketName() {
			return "";
		}

		@Override
		public Optional<Integer> getMaxTries() {
			return Optional.empty();
		}

		@Override
		public Optional<Integer> getTryTimeoutInSeconds() {
			return Optional.empty();
		}

		@Override
		public InputStream serviceAccountKey() {
			// A fresh empty stream is returned on each call, so no caller receives a stream
			// another caller has already read.
			return new ByteArrayInputStream(new byte[0]);
		}

		@Override
		public String serviceAccountKeyAsString() {
			return "";
		}

		@Override
		public boolean failIfInitializationFails() {
			return false;
		}

}
