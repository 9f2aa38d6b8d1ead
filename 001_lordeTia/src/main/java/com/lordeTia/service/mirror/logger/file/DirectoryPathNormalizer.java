package com.lordeTia.service.mirror.logger.file;

import com.lordeTia.util.FileSystemUtils;

import java.io.File;
import java.nio.file.Path;
import java.util.function.UnaryOperator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Normalize relative or absolute path for log base directory.
 */
@Component
public class DirectoryPathNormalizer {

  private final Logger logger = LoggerFactory.getLogger(getClass());

  @Value("${lordeTia.dataDir}")
  private String dataDir;

  private final LogBaseDirPathSanitizer sanitizer = new LogBaseDirPathSanitizer();

  /**
   * The default resolves against the process working directory; setAbsolutePathResolver can
   * replace it.
   */
  private UnaryOperator<String> absolutePathResolver = (path) -> new File(path).getAbsolutePath();

  /**
   * Normalize path to log base directory. Return the normalized absolute path. In case the path is relative
   * it's relative to the <code>dataDir</code>.
   *
   * @param path the path to log base directory
   * @return an absolute path
   */
  public String normalize(String path) {
    var sanitizedPath = sanitizer.sanitize(path);
    // The check uses the unsanitized input, so a UNC path returns here and is never joined to
    // dataDir or passed through the resolver.
    if (FileSystemUtils.isUncPath(path)) {
      return FileSystemUtils.normalizeUncPath(path);
    }

    String absolutePath;
    File directory = new File(sanitizedPath);
    // A leading slash counts as absolute even where File.isAbsolute is false, as on Windows
    // without a drive letter, so "/var/logs" is not joined to dataDir.
    if (!directory.isAbsolute() && !sanitizedPath.startsWith("/")) {
      // dataDir gets the same file: prefix stripping; for example, dataDir "/opt/sm" and path
      // "logs" give "/opt/sm/logs" on Unix.
      absolutePath = absolutePathResolver.apply(sanitizer.sanitize(dataDir) + File.separator + sanitizedPath);
    } else {
      absolutePath = absolutePathResolver.apply(sanitizedPath);
    }
    logger.debug("Normalized absolute file path: {}", absolutePath);

    return absolutePath;
  }

  /**
   * Normalize relative path to log base directory.
   *
   * @param path the path to log base directory
   * @return a relative path
   */
  public String normalizeRelative(String path) {
    // Null and empty are returned as given instead of reaching Path.of, which rejects null.
    if (path == null || path.isEmpty()) {
      return path;
    }

    // Collapses "." and ".." segments without touching the file system, so "a/./b/../c" becomes
    // "a/c" with the platform separator.
    return Path.of(path).normalize().toString();
  }

  /**
   * Replace windows backslashes with forward slashes.
   *
   * @param path the path we want to process
   * @return processed path
   */
  public static String ensureForwardSlashes(String path) {
    return path.replace("\\", "/");
  }

  /**
   * Strips a leading file: prefix. Paths without one come back unchanged, and null stays null.
   */
  public static class LogBaseDirPathSanitizer {

    /**
     * Sanitize path to directory if the path contains the "file:" prefix.
     * <p>
     * Removes it.
     * <ul>
     *   <li>{@code file:///C:/lordeTia/logstest} to {@code C:/lordeTia/logstest}</li>
     *   <li>{@code file://C:/lordeTia/logstest} to {@code C:/lordeTia/logstest}</li>
     *   <li>{@code file://\\smbfilestorage/lordeTia/logstest}
     *   to {@code \\smbfilestorage/lordeTia/logstest}</li>
     *   <li>{@code file:///smbfilestorage/lordeTia/logstest}
     *   to {@code /smbfilestorage/lordeTia/logstest}</li>
     *   <li>{@code file:/var/logstest} to {@code var/logstest}</li>
     * </ul>
     *
     * @param path the path we want to sanitize
     * @return sanitized path
     */
    public String sanitize(String path) {
      if (path == null) {
        return null;
      }

      var sanitizedPath = path;

      if (path.matches("^file:[/]+[a-zA-Z]:.*") || path.matches("^file:[\\\\]+[a-zA-Z]:.*")) {
        sanitizedPath = sanitizedPath.replaceFirst("file:[/]+", "");
        sanitizedPath = sanitizedPath.replaceFirst("file:[\\\\]+", "");
      } else if (path.matches("^file:[/]{3,}+.*") || path.matches("^file:[\\\\]{3,}+.*")) {
        sanitizedPath = sanitizedPath.replaceFirst("^file:[/]{3,}+", "/");
        sanitizedPath = sanitizedPath.replaceFirst("^file:[\\\\\\\\]{3,}+", "\\\\");
      } else if (path.startsWith("file:/") || path.startsWith("file:\\")) {
        sanitizedPath = sanitizedPath.replaceFirst("file://", "");
        sanitizedPath = sanitizedPath.replaceFirst("file:/", "");
        sanitizedPath = sanitizedPath.replaceFirst("file:\\\\\\\\", "");
        sanitizedPath = sanitizedPath.replaceFirst("file:\\\\", "");
      }

      return sanitizedPath;
    }
  }

  /**
   * Set resolver that returns an absolute path to directory based on provided relative/absolute path.
   *
   * @param resolver the resolver
   */
  public void setAbsolutePathResolver(UnaryOperator<String> resolver) {
    this.absolutePathResolver = resolver;
  }
}
