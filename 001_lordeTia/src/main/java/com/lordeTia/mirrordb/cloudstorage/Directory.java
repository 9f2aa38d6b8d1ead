/*
 * Represents a storage directory as a string in which a trailing "/" marks a directory, with the
 * empty string as the shared ROOT. of() appends the slash when it is missing. extractFromPath
 * takes the part before the last slash or backslash, and directoryPathForRequest strips the
 * trailing slash again.
 */
package com.lordeTia.mirrordb.cloudstorage;

import java.nio.file.Path;

public record Directory(String path) {

	public static final Directory ROOT = new Directory("");

	public static Directory of(String path) {
		if ("".equals(path)) {
			return ROOT;
		}
		// "a/b" becomes "a/b/", while "a/b/" is kept as it is.
		return isDirectory(path) ? new Directory(path) : new Directory(path + "/");
	}

	public static Directory extractFromPath(String path) {
		Directory extracted = ROOT;
		if (path != null && (path.contains("/") || path.contains("\\"))) {
			int lastSlashIndex = path.lastIndexOf("/");
			int lastBackslashIndex = path.lastIndexOf("\\");

			int index = Math.max(lastSlashIndex, lastBackslashIndex);
			if (index > -1) {
				// Unlike of(), the result has no trailing slash: "a\b/c.csv" is cut at the last
				// separator to "a\b", which becomes "a/b".
				extracted = new Directory(path.substring(0, index).replace('\\', '/'));
			}
		}
		return extracted;
	}

	public static boolean isDirectory(Path path) {
		return path != null && isDirectory(path.toString());
	}
	
	public static boolean isDirectory(String path) {
		return path != null && path.endsWith("/");
	}

	/**
	 * @return path without the directory suffix, e.g. for dir "my/dir/" returns "my/dir"
	 */
	public static String directoryPathForRequest(String path) {
		// A null path is not a directory and is returned as null.
		return isDirectory(path) 
			? path.substring(0, path.length() - 1) 
			: path;
	}

	public Path toPath() {
		return Path.of(path);
	}

	@Override
	public String toString() {
		return path;
	}
}
