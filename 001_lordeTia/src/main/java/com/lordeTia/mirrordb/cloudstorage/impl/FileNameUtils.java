/*
 * Null-tolerant string helpers for storage object names: stripping a prefix, taking the part after
 * the last slash, and a prefix check in which a null prefix matches everything.
 */
package com.lordeTia.mirrordb.cloudstorage.impl;

public class FileNameUtils {

	private FileNameUtils() {
	}

	public static String getNameWithoutPrefix(String fileName, String prefix) {
		if (fileName == null) {
			return "";
		}

		prefix = prefix != null ? prefix : "";
		if (!fileName.startsWith(prefix)) {
			// For example, ("a/b.csv", "x/") returns "a/b.csv" unchanged.
			return fileName;
		}

		return fileName.substring(prefix.length());
	}

	/**
	 * Extract the actual file name from path
	 */
	public static String extractFileName(String fileName) {
		if (fileName == null) {
			return "";
		}

		int lastIdxOfSlash = fileName.lastIndexOf("/");

		final String name;
		if (lastIdxOfSlash == -1) {
			name = fileName;
		} else {
			// "a/b/c.csv" gives "c.csv"; only "/" counts as a separator, not backslash.
			name = fileName.substring(lastIdxOfSlash + 1);
		}

		return name;
	}

	public static boolean startsWith(String path, String prefix) {
		return prefix == null || (path != null && path.startsWith(prefix));
	}
}
