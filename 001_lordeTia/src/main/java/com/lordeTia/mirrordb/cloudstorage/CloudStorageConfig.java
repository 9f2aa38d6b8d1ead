/*
 * Exposes storage settings: maximum rows per file and whether compression is used.
 */
package com.lordeTia.mirrordb.cloudstorage;

public interface CloudStorageConfig {

	int getFileMaxRows();

	boolean useCompression();
}
