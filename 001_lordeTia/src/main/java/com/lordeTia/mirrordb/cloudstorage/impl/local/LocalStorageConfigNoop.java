/*
 * Disabled local-storage settings that return false, a null directory, an empty container path and
 * a zero row limit.
 */
package com.lordeTia.mirrordb.cloudstorage.impl.local;

import java.nio.file.Path;

public class LocalStorageConfigNoop implements LocalStorageConfig {

	@Override
	public boolean enabled() {
		return false;
	}

	@Override
	public Path directory() {
		return null;
	}

	@Override
	public int getFileMaxRows() {
		return 0;
	}

	@Override
	public String containerPath() {
		return "";
	}
}
