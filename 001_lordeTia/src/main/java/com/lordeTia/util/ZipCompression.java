/*
 * Packs the files under a directory into a ZIP archive, with entry names relative to that
 * directory. zipFolder checks the source, opens the output stream and passes it to
 * addFolderContentToZip, which walks the top level. addFileToZip and addFolderToZip then call each
 * other to descend, adding one folder name to the entry path at each level.
 */
package com.lordeTia.util;

import com.lordeTia.service.LordeTiaException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipCompression {
	private static final int BUFFER_SIZE = 8192;

	/**
	 * Includes subdirectories by default.
	 */
	public void zipFolder(String srcDirPath, String zipPath) {
		zipFolder(srcDirPath, zipPath, true);
	}

	/**
	 * Compresses folder to ZIP archive file.
	 * 
	 * @param srcDirPath target directory path
	 * @param zipPath    file path to compressed target directory
	 * @param recursive  whether subdirectories are included
	 */
	public void zipFolder(String srcDirPath, String zipPath, boolean recursive) {
		ZipOutputStream zos = null;
		try {
			File srcDir = new File(srcDirPath);
			if (!srcDir.exists()) {
				// These checks throw inside the try, so the catch below wraps them again, the same
				// as any I/O failure.
				throw new LordeTiaException("Directory does not exist: " + srcDirPath);
			}
			if (!srcDir.isDirectory()) {
				throw new LordeTiaException("Path is not a directory: " + srcDirPath);
			}

			zos = new ZipOutputStream(new FileOutputStream(zipPath));
			addFolderContentToZip(srcDir, zos, recursive);
		} catch (Exception e) {
			throw new LordeTiaException(
					"Failed package folder( " + srcDirPath + " ) to ZIP file (" + zipPath + ").", e);
		} finally {
			// Runs on both success and failure, so the archive stream is closed either way.
			IOUtils.close(zos);
		}
	}

	private void addFileToZip(String path, File srcFile, ZipOutputStream zos) throws Exception {

		if (srcFile.isDirectory()) {
			addFolderToZip(path, srcFile, zos);
		} else {
			byte[] buf = new byte[BUFFER_SIZE];
			int len;
			FileInputStream fos = null;
			try {
				fos = new FileInputStream(srcFile);
				// Top-level folders arrive as "/name" because addFolderToZip puts "/" before an
				// empty path. The slash is dropped, so for example src/sub/inner/a.txt becomes
				// entry "sub/inner/a.txt".
				if (path.startsWith("/")) {
					path = path.substring(1);
				}
				zos.putNextEntry(new ZipEntry(path.isEmpty() ? srcFile.getName() : path + "/" + srcFile.getName()));
				while ((len = fos.read(buf)) > 0) {
					zos.write(buf, 0, len);
				}
				zos.closeEntry();
			} finally {
				IOUtils.close(fos);
			}
		}
	}

	private void addFolderToZip(String path, File srcFolder, ZipOutputStream zos) throws Exception {
		// A directory adds no entry of its own, so an empty directory leaves nothing in the
		// archive.
		for (String fileName : srcFolder.list()) {
			addFileToZip(path + "/" + srcFolder.getName(), new File(srcFolder, fileName), zos);
		}
	}

	private void addFolderContentToZip(File srcFolder, ZipOutputStream zos, boolean recursive) throws Exception {
		for (String fileName : srcFolder.list()) {
			File file = new File(srcFolder, fileName);
			// Without recursion, only plain files at the top level are packed and subdirectories
			// are skipped entirely.
			if (recursive || file.isFile()) {
				addFileToZip("", file, zos);
			}
		}
	}
}
