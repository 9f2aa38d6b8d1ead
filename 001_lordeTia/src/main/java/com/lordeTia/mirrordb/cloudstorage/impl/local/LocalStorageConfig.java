/*
 * Settings for local-file storage: an enabled flag, a base directory and a container path;
 * compression defaults to on.
 */
package com.lordeTia.mirrordb.cloudstorage.impl.local;

import com.lordeTia.mirrordb.cloudstorage.CloudStorageConfig;

import java.nio.file.Path;

public interface LocalStorageConfig extends CloudStorageConfig {

	boolean enabled();

	Path directory();

	String containerPath();

	@Override
	default boolean useCompression() {
		return true;
	}

}
