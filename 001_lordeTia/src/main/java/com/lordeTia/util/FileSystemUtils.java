/*
 * Static helpers for the local file system: making names safe for Windows and Unix, picking a free
 * file name, cleaning, moving and deleting files and directories, unpacking and counting gzip
 * content, resolving plain and UNC paths, measuring sizes and detecting MIME types. Most methods
 * wrap a commons-io or java.nio call and rethrow its IOException as the unchecked
 * LordeTiaException, so callers handle one exception type. A few variants instead report failure
 * through a return value or a log line: cleanDirectoryErrorsIgnoring, deleteQuietly, getAttribute
 * and detectMimeType. The only shared state is immutable: compiled patterns, the logger and one
 * Tika detector. isUncPath chooses between backslash handling and normal path resolution in
 * toAbsolutePath and resolvePath.
 */
package com.lordeTia.util;

import com.lordeTia.service.LordeTiaException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileAttribute;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.function.UnaryOperator;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;

import net.snowflake.client.jdbc.internal.apache.tika.Tika;

import org.apache.commons.collections4.IteratorUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.filefilter.FalseFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.util.unit.DataSize;

public class FileSystemUtils {

    /**
     * Every member is static, so the class is never instantiated.
     */
    private FileSystemUtils() {
    }

    private static final Logger logger = LoggerFactory.getLogger(FileSystemUtils.class);
    
    /**
     * Matches single control characters plus the characters Windows forbids in names: < > : " / \
     * | ? *; each match becomes one underscore.
     */
    private static final String REGEX_UNPRINTABLE_CHARS = "[\\p{Cntrl}<>:\"/\\\\|?*]";
    private static final Pattern REGEX_SANITIZE_FILE_NAME = Pattern.compile(REGEX_UNPRINTABLE_CHARS);
    /**
     * Used only when trimming trailing dots and spaces would leave an empty name.
     */
    private static final Pattern REGEX_DOT_AND_SPACE = Pattern.compile("[ .]");
    private static final String SANITIZED_FILE_NAME_REPLACEMENT_CHAR = "_";
    /**
     * The limit counts Java chars (UTF-16 units), not bytes.
     */
    private static final int SANITIZED_FILE_NAME_MAX_LENGTH = 255;

    // those patterns support both '\' and '/' as path separator in UNC path
    private static final Pattern SLASH = Pattern.compile("/");
    private static final Pattern MULTIPLE_BACKSLASHES = Pattern.compile("\\\\+");
    /**
     * Turns every forward slash into a backslash, then collapses each run of backslashes into one,
     * e.g. srv//share\\dir becomes srv\share\dir.
     */
    private static final UnaryOperator<String> normalizeSlashGroups = it -> {
        String withoutSlashes = SLASH.matcher(it).replaceAll("\\\\");
        return MULTIPLE_BACKSLASHES.matcher(withoutSlashes).replaceAll("\\\\");
    };

    /**
     * Sanitizes file name to follow cross-platform (Windows and UNIX-like systems) naming conventions,
     * including trailing dot and space and length.
     */
    public static String sanitizeFilename(String name) {
        // A null name passes through unchanged.
        if (name == null) {
            return null;
        }

        // '\r\n' is replaced as a whole before the pattern is applied

        String sanitized = name.replace("\r\n", SANITIZED_FILE_NAME_REPLACEMENT_CHAR);

        // Because CRLF was already replaced as a pair, "a\r\nb" becomes "a_b" rather than "a__b";
        // a lone \r or \n is still replaced here as a control character.
        sanitized = REGEX_SANITIZE_FILE_NAME.matcher(sanitized).replaceAll(SANITIZED_FILE_NAME_REPLACEMENT_CHAR);
        // Trailing dots and spaces are dropped, e.g. "report. " becomes "report"; a name of only
        // dots and spaces such as ".." strips to empty, so the next step replaces each of its dots
        // and spaces instead, giving "__".
        String strippedEnd = StringUtils.stripEnd(sanitized, " .");

        // evaluated after stripEnd which can return empty string
        sanitized = !strippedEnd.isEmpty() ? strippedEnd : REGEX_DOT_AND_SPACE.matcher(sanitized).replaceAll(SANITIZED_FILE_NAME_REPLACEMENT_CHAR);

        // Truncation runs last, so the length limit applies to the already replaced text.
        if (sanitized.length() > SANITIZED_FILE_NAME_MAX_LENGTH) {
            sanitized = sanitized.substring(0, SANITIZED_FILE_NAME_MAX_LENGTH);
        }
        return sanitized;
    }

    /**
     * Counts only regular files; subdirectories are descended when recursive is true and are never
     * counted themselves. A null, missing or non-directory argument gives 0.
     */
    public static Long countFilesInDirectory(File directory, boolean recursive) {
        long count = 0;
        if (directory != null && directory.exists() && directory.isDirectory()) {
            for (File file : directory.listFiles()) {
                if (file.isDirectory() && recursive) {
                    count += countFilesInDirectory(file, recursive);
                }
                if (file.isFile()) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Returns file name with proper suffix for multiple file name occurrences.
     *
     * @param dir      path to directory in which we create a file
     * @param fileName name of file to be created
     * @return name of file that will be created
     */
    public static String getNewFileName(File dir, String fileName) {
        // Tries the name as given, then base_1.ext, base_2.ext and so on until no such file exists
        // in dir; e.g. with a.txt and a_1.txt present, "a.txt" yields "a_2.txt".
        String suffix = "";
        int i = 1;
        String baseName = FilenameUtils.getBaseName(fileName);
        String extension = FilenameUtils.getExtension(fileName);
        // Only the last extension is split off, so "x.tar.gz" becomes "x.tar_1.gz", and a name
        // with no extension gets no dot, e.g. "README_1".
        if (extension != null && !extension.isEmpty()) {
            extension = "." + extension;
        }
        while (new File(dir, baseName + suffix + extension).exists()) {
            suffix = "_" + i++;
        }
        return baseName + suffix + extension;
    }

    public static void cleanDirectory(File directory) {
        try {
            // Removes the directory's contents but keeps the directory itself.
            FileUtils.cleanDirectory(directory);
        } catch (IOException e) {
            throw new LordeTiaException("Error while cleaning directory.", e);
        }
    }

    /**
     * Same as cleanDirectory, but the IOException is returned rather than thrown; an empty
     * Optional means success.
     */
    public static Optional<Exception> cleanDirectoryErrorsIgnoring(File directory) {
        try {
            FileUtils.cleanDirectory(directory);
            return Optional.empty();
        } catch (IOException e) {
            return Optional.of(e);
        }
    }

    public static void moveToDirectoryIfSourceExists(File src, File destDir, boolean createDestDir) {
        // A missing source is skipped without error; createDestDir decides whether a missing
        // destDir is created or makes the move fail.
        if (src.exists()) {
            try {
                FileUtils.moveToDirectory(src, destDir, createDestDir);
            } catch (IOException e) {
                throw new LordeTiaException("Moving file to new directory failed.", e);
            }
        }
    }

    public static void createDirIfDoesNotExist(File dir) {
        try {
            // Creates any missing parent directories too and does nothing if dir already exists.
            FileUtils.forceMkdir(dir);
        } catch (IOException e) {
            throw new LordeTiaException("Creating of new directory failed. Check that you have sufficient rights.", e);
        }
    }

    public static void deleteDirectory(File directory) {
        try {
            FileUtils.deleteDirectory(directory);
        } catch (IOException e) {
            throw new LordeTiaException(e);
        }
    }

    public static void deleteDirectoryIfEmpty(File dir) {
        // Removes dir only when it exists and has no entries at all; any nested file or directory
        // keeps it.
        if (dir.exists() && dir.list().length == 0) {
            dir.delete();
        }
    }

    /**
     * Deleting one empty directory can leave its parent empty, so passes repeat until one deletes
     * nothing; a chain a/b/c of empty directories may need three deleting passes plus a final one
     * that deletes nothing.
     */
    public static void deleteEmptyDirectories(File dir) {
        logger.info("Deleting empty directory inside '{}'.", dir.getAbsolutePath());
        int deletedCount = 0;
        boolean deletedDir;
        do {
            // With a false file filter and a true directory filter, the iterator yields only
            // directories, including dir itself.
            Iterator<File> dirs = FileUtils.iterateFilesAndDirs(dir, FalseFileFilter.INSTANCE, TrueFileFilter.INSTANCE);
            // collected into a list first, so deleting does not disturb the iteration
            List<File> dirsToDelete = IteratorUtils.toList(dirs);
            deletedDir = false; //protects us against possible loop of deleting empty dirs
            for (File dirToDelete : dirsToDelete) {
                //dont delete current directory (since dir could be empty)
                if (dir.getAbsolutePath().equals(dirToDelete.getAbsolutePath())) {
                    continue;
                }
                // look if we can safely delete folder
                if (isDirectoryEmpty(dirToDelete)) {
                    boolean deleted = FileUtils.deleteQuietly(dirToDelete);
                    // Only successful deletions keep the loop going, so a directory that cannot be
                    // deleted does not cause endless passes.
                    deletedDir |= deleted;
                    if (deleted) {
                        logger.debug("Deleted directory: '{}'.", dirToDelete.getAbsolutePath());
                        deletedCount++;
                    } else {
                        logger.warn("Failed to delete directory: '{}'.", dirToDelete.getAbsolutePath());
                    }
                }
            }
        } while (deletedDir);
        logger.info("Directories deleted: {}.", deletedCount);
    }

    private static boolean isDirectoryEmpty(File dir) {
        // listFiles returns null for a non-directory or on an I/O error; that counts as not empty,
        // so such entries are never deleted.
        File[] files = dir.listFiles();
        return files != null && files.length == 0;
    }

    public static void unGzipFile(File sourceFile, File destFile) {
        // The destination is created or overwritten; try-with-resources closes all three streams,
        // even on failure.
        try (FileInputStream fis = new FileInputStream(sourceFile);
             GZIPInputStream gis = new GZIPInputStream(fis);
             FileOutputStream out = new FileOutputStream(destFile);) {

            byte[] buffer = new byte[1024];
            int len;
            // read returns -1 at the end of the decompressed data, which ends the copy.
            while ((len = gis.read(buffer)) > 0) {
                out.write(buffer, 0, len);
            }
        } catch (IOException e) {
            throw new LordeTiaException("Error unGZIPing attachment " + sourceFile.getAbsolutePath(), e);
        }
    }

    public static int countRowsInGzippedFile(File file) {
        // Lines are split as BufferedReader defines them (\n, \r or \r\n); a last line without a
        // terminator still counts and empty content gives 0. No charset is given, so the platform
        // default decodes the bytes.
        try (FileInputStream fis = new FileInputStream(file);
             BufferedReader reader = new BufferedReader(new InputStreamReader(new GZIPInputStream(fis)));
             Stream<String> lineStream = reader.lines();) {
            return (int) lineStream.count();
        } catch (Exception e) {
            // Unlike most helpers here, failures surface as a plain RuntimeException.
            throw new RuntimeException("Failed to read " + file.getAbsolutePath(), e);
        }
    }

    public static String toAbsolutePath(String path) {
        try {
            // UNC paths are only normalized as text; other paths are resolved through Spring's
            // resource loader, whose getFile throws when the resource is not a plain file, which
            // is reported as LordeTiaException.
            if (isUncPath(path)) {
                return normalizeUncPath(path);
            } else {
                return new DefaultResourceLoader().getResource(encodePropertyValue(path)).getFile().getAbsolutePath();
            }
        } catch (IOException e) {
            throw new LordeTiaException(String.format("Unable to decode property %s", path), e);
        }
    }

    public static String resolvePath(String path, String other) {
        // UNC paths are always joined with a backslash whatever the OS; nothing is normalized, so
        // a trailing separator on path yields a doubled one.
        if (isUncPath(path)) {
            return path + "\\" + other;
        } else {
            return path + File.separator + other;
        }
    }

    private static String encodePropertyValue(String propertyValue) {
        // A bare path such as data/x becomes file:data/x; null and values that already carry the
        // file: or classpath: prefix are returned as is.
        if (propertyValue != null && !propertyValue.startsWith("file:") && !propertyValue.startsWith("classpath:")) {
            propertyValue = "file:" + propertyValue;
        }
        return propertyValue;
    }

    public static void moveFile(File srcFile, File destFile) {

        try {
            // The same abstract path needs no move, and returning here skips commons-io moveFile,
            // which refuses an existing destination.
            if (filePathsEqual(srcFile, destFile)) {
                return;
            }
            FileUtils.moveFile(srcFile, destFile);

        } catch (IOException e) {
            StringBuilder message = new StringBuilder();
            message.append("Could not rename file '").append(srcFile.getAbsolutePath()).append("' ");
            message.append("").append(destFile.getAbsolutePath()).append("'");

            // The missing-source hint is added only when the source is gone at the time of
            // failure.
            if (!srcFile.exists()) {
                message.append(" because '").append(srcFile.getAbsolutePath()).append("' does not exist");
            }

            message.append(".");
            message.append(" Note that you should not manually remove or rename any files in mirrored folder."
                    + " If you did so please run Clean and Synchronize to get a fresh copy of all attachments."
                    + " Otherwise report the issue to LordeTia support team.");

            throw new LordeTiaException(message.toString(), e);
        }
    }

    public static String readFileToString(File file) {
        try {
            // No charset is passed, so the platform default charset decodes the file.
            return FileUtils.readFileToString(file);
        } catch (IOException e) {
            throw new LordeTiaException("Filed to read file.", e);
        }
    }

    public static void deleteQuietly(Collection<File> files) {
        // Null or empty input does nothing; failures are logged, each at debug level and the total
        // at warn, and never thrown.
        if (files == null || files.isEmpty()) {
            return;
        }
        logger.info("Deleting {} files.", files.size());
        Collection<String> failed = new ArrayList<>(0);
        for (File file : files) {
            // deleteQuietly also removes directories with all their contents.
            if (!FileUtils.deleteQuietly(file)) {
                logger.debug("Failed to delete file: {}.", file.getPath());
                failed.add(file.getPath());
            }
        }
        if (!failed.isEmpty()) {
            logger.warn("Failed to delete {} files.", failed.size());
        }
    }

    /**
     * Returns every entry the filter accepts, files as well as directories; a null or
     * non-directory dir gives an empty list.
     */
    public static List<File> getSubDirectories(File dir, FilenameFilter filter) {
        List<File> dirs = new LinkedList<>();
        if (dir != null && dir.isDirectory()) {
            dirs.addAll(Arrays.asList(dir.listFiles(filter)));
        }
        return dirs;
    }

    public static void createFileIfDoesNotExist(File file) {
        try {
            // createNewFile returns false for an existing file; that result is ignored, so an
            // existing file stays untouched.
            file.createNewFile();
        } catch (IOException e) {
            throw new LordeTiaException(e);
        }
    }

    /**
     * Checks equality of two file paths. It is convenient to avoid {@link NullPointerException}
     * since {@link File#equals(Object)} requires at least one file object in a comparison.
     *
     * @param file1 first file
     * @param file2 second file
     * @return true if both file paths represent same file/directory path, false MAY be wrong because it
     * works only with abstract path and it does not take into account file system symbolic linking
     */
    public static boolean filePathsEqual(File file1, File file2) {
        // Two nulls are equal and a lone null is not; otherwise File.equals compares abstract
        // paths, so "a/../b" and "b" are not equal.
        if ((file1 == null) && (file2 == null)) {
            return true;
        } else if (file1 == null) {
            return false;
        } else { // file1 != null
            return file1.equals(file2);
        }
    }

    /**
     * Returns the given file attribute as an integer.
     *
     * @param path Path to resource
     * @param attribute name of the attribute
     * @return attribute value or empty if it could not be determined
     */
    public static Optional<Integer> getAttribute(Path path, String attribute) {
        try {
            // The attribute name uses the Files.getAttribute "view:name" form; Strings are parsed,
            // Integers returned, byte arrays decoded as UTF-8 and parsed, and any other type such
            // as Long gives empty.
            Object value = Files.getAttribute(path, attribute);
            if (value instanceof String) {
                return Optional.of(Integer.parseInt(value.toString()));

            } else if (value instanceof Integer) {
                return Optional.of((Integer) value);
            } else if (value instanceof byte[]) {
                return Optional.of(Integer.valueOf(new String((byte[]) value, StandardCharsets.UTF_8)));
            }

        } catch (Exception e) {
            // Unsupported attributes and parse errors end up here and give an empty result instead
            // of an exception.
            logger.info("Failed to retrieve attribute.", e);
        }
        return Optional.empty();
    }
    
    public static Path createDirectories(Path dir, FileAttribute<?>... attrs) {
        try {
            // Missing parents are created and an existing directory is not an error.
            return Files.createDirectories(dir, attrs);
        } catch (Exception e) {
            throw new LordeTiaException("Failed to create directory: " + dir.toString(), e);
        }
    }
    
    public static String getHumanReadableFileSize(DataSize dataSize) {

        if (dataSize == null) {
            return "";
        }

        double sizeInB, sizeInKB, sizeInMB, sizeInGB;
        // Spring DataSize converts in binary units with truncation, e.g. 1536 bytes gives
        // toKilobytes 1 and prints "1 KB", 1023 bytes prints "1023 B", and any size below the next
        // unit is shown as a whole number of the current one.
        sizeInB = dataSize.toBytes();
        sizeInKB = dataSize.toKilobytes();
        sizeInMB = dataSize.toMegabytes();
        sizeInGB = dataSize.toGigabytes();

        if (sizeInKB < 1) {
            return String.format("%.0f B", sizeInB);
        } else if (sizeInMB < 1) {
            return String.format("%.0f KB", sizeInKB);
        } else if (sizeInGB < 1) {
            return String.format("%.0f MB", sizeInMB);
        } else {
            return String.format("%.0f GB", sizeInGB);
        }

    }

    /**
     * Checks if path is in UNC format.
     */
    public static boolean isUncPath(String path) {
        // True when the path starts with two backslashes; any path starting with four also matches
        // the first test.
        return path != null && (path.startsWith("\\\\") || path.startsWith("\\\\\\\\"));
    }

    /**
     * Normalize UNC path - removes duplicate slashes.
     */
    public static String normalizeUncPath(String uncPath) {
        if (uncPath == null) {
            throw new IllegalArgumentException("UNC Path cannot be null");
        }

        // For example, \\\\srv//share\dir loses its four leading backslashes and becomes
        // \\srv\share\dir; input that is not UNC is returned unchanged.
        if (uncPath.startsWith("\\\\\\\\")) { // multiple slashes
            return "\\\\" + normalizeSlashGroups.apply(uncPath.substring(4)); // remove 4 "\"" and keep domain name prefixed with "\\\\"
        } else if (uncPath.startsWith("\\\\")) { // two slashes
            return "\\\\" + normalizeSlashGroups.apply(uncPath.substring(2)); // remove 2 "\"" and keep domain name prefixed with "\\"
        } else {
            return uncPath;
        }
    }

    public static DataSize size(Path path) {
        try {
            // Size of a single file in bytes; any failure is rethrown as LordeTiaException.
            return DataSize.ofBytes(Files.size(path));
        } catch (Exception e) {
            throw new LordeTiaException(e);
        }
    }

    public static DataSize sizeOfDirectory(Path path) {
        // Sums the sizes of all files below the directory, recursively.
        return DataSize.ofBytes(FileUtils.sizeOfDirectory(path.toFile()));
    }

    /**
     * One detector shared by every detectMimeType call.
     */
    private static final Tika TIKA = new Tika();

    /**
     * Detects MIME type of a file based on its content and name.
     * <p>
     * Uses Apache Tika for detection.
     * Returns "application/octet-stream" for empty files and files that cannot be detected.
     * </p>
     *
     * @param file the file to detect MIME type for
     * @return detected MIME type or "application/octet-stream" as default
     */
    public static String detectMimeType(File file) {
        // Handle null, non-existent, and empty files
        if (file == null || !file.exists() || file.length() == 0) {
            return "application/octet-stream";
        }

        try (InputStream is = Files.newInputStream(file.toPath())) {
            // Detection looks at both the content bytes and the file name; a null or blank result
            // also falls back to application/octet-stream.
            String type = TIKA.detect(is, file.getName());
            return type != null && !type.isBlank() ? type : "application/octet-stream";
        } catch (Exception e) {
            logger.warn("Could not detect MIME type for file: {}", file.getAbsolutePath(), e);
            return "application/octet-stream";
        }
    }

    public static Path currentDirectory() {
        // A relative "." path, resolved against the process working directory when used.
        return Path.of(".");
    }

}
