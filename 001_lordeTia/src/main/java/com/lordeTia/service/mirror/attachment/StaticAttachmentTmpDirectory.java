/*
 * Resolves attachment working paths under one fixed directory string given at construction: the
 * directory itself, a gzipped file per sys_id inside it, and an ungzipped subdirectory next to
 * those files.
 */
package com.lordeTia.service.mirror.attachment;

import java.io.File;

public class StaticAttachmentTmpDirectory implements AttachmentTmpDirectory {
	private static final String GZIPPED_FILE_EXTENSION = ".gz";
	private static final String UNGZIPPED_DIR_NAME = "ungzipped";
	private final String tmpDir;

	public StaticAttachmentTmpDirectory(String tmpDir) {
		this.tmpDir = tmpDir;
	}

	@Override
	public String getAbsolutePath() {
		return tmpDir;
	}

	@Override
	public File getAsFile() {
		return new File(getAbsolutePath());
	}

	@Override
	public File getGzippedFileBySysId(String sysId) {
		// For sys_id abc this gives the file abc.gz directly inside the directory.
		return new File(getAbsolutePath(), sysId + GZIPPED_FILE_EXTENSION);
	}

	@Override
	public String getUngzippedDirAbsolutePath() {
		return getAbsolutePath() + File.separator + UNGZIPPED_DIR_NAME;
	}
}
