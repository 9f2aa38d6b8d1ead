/*
 * Treats a non-null key ending in a slash as a directory.
 */
package com.lordeTia.mirrordb.cloudstorage.impl.s3;

public class S3SdkUtils {
	private S3SdkUtils() {}

	public static boolean isDirectory(String path) {
		return path != null && path.endsWith("/");
	}
}
