/*
 * Static helper that turns a path into its normalized absolute string.
 */
package com.lordeTia.util.io;

import java.nio.file.Path;

public class PathUtils {

    private PathUtils() {}

    public static String toAbsoluteStringPath(Path path) {
        return path.normalize().toAbsolutePath().toString();
    }

}
