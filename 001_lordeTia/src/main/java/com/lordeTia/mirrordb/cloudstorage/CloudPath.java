package com.lordeTia.mirrordb.cloudstorage;

import com.lordeTia.service.LordeTiaException;

import java.nio.file.Path;
import java.util.regex.Pattern;

import org.springframework.http.MediaType;
import org.springframework.http.MediaTypeFactory;

public record CloudPath(String path) {
	/**
	 * Matches only an uppercase drive letter followed by a colon: "C:\data" is rejected, while
	 * "c:\data" passes and becomes "c:/data".
	 */
	private static final Pattern WINDOWS_ABSOLUTE_PATH_REGEX = Pattern.compile("[A-Z]:.*");

	private static final String TRAILING_CHAR_DIR = "/";

	/**
	 * Every creation route, including all of() overloads, passes through normalize, so a CloudPath
	 * never holds a backslash.
	 */
	public CloudPath(String path) {
		this.path = normalize(path);
	}

	public static CloudPath of(String path) {
		return new CloudPath(path);
	}

	public static CloudPath of(Path path) {
		return CloudPath.of(path.toString());
	}

	public static CloudPath of(Path rootPath, Path path) {
		return CloudPath.of(rootPath.resolve(path));
	}

	public static CloudPath of(CloudPath rootPath, Path path) {
		// The root's string is turned back into a Path so it can be resolved, and the result is
		// normalized again.
		return CloudPath.of(Path.of(rootPath.path()).resolve(path));
	}

	public static String asString(Path path) {
		return CloudPath.of(path).toString();
	}

	public static String asString(Path rootPath, Path path) {
		return CloudPath.of(rootPath.resolve(path)).toString();
	}

	public static String dirAsString(Path rootPath) {
		// For example, Path "exports/run" gives "exports/run/".
		return CloudPath.of(rootPath) + TRAILING_CHAR_DIR;
	}

	public static String dirAsString(Path rootPath, Path path) {
		return CloudPath.of(rootPath.resolve(path)) + TRAILING_CHAR_DIR;
	}

	public static CloudPath resolve(Path rootPath, String path) {
		return CloudPath.of(rootPath.resolve(path));
	}

	@Override
	public String toString() {
		return path;
	}

	private static String normalize(String path) {
		if (path == null
			|| path.startsWith("file://")
			|| path.startsWith("classpath://")
			|| WINDOWS_ABSOLUTE_PATH_REGEX.matcher(path).matches()) {
			throw new LordeTiaException("Invalid cloud path: " + path);
		}
		// For example, "dir\sub\f.csv" becomes "dir/sub/f.csv".
		return path.replace('\\', '/');
	}

	public String getContentType() {
		// A name whose extension Spring cannot map yields "text/plain".
		return MediaTypeFactory.getMediaType(path())
			.orElse(MediaType.TEXT_PLAIN)
			.toString();
	}

}
