/*
 * Exposes a temp directory path. The shared instance is built once at class load from
 * lordeTia.dataDir plus "/temp", while getFromPath wraps any path as given, without converting it.
 */
package com.lordeTia.system.installation;

import com.lordeTia.util.FileSystemUtils;

public final class TempDir {
	
	private final String dir;

	private static final TempDir INSTANCE = new TempDir(FileSystemUtils.toAbsolutePath(System.getProperty("lordeTia.dataDir") + "/temp")); 
	
	private TempDir(String dir) {
		this.dir = dir;
	}
	
	public String getPath() { return dir; }
	
	public static TempDir get() { return INSTANCE; }

	public static TempDir getFromPath(String dir) { return new TempDir(dir); }
	

}
