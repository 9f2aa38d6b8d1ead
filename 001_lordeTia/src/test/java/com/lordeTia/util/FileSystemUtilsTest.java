/*
 * Checks that counting the rows of a gzipped file returns its line count, and that a plain file
 * makes it throw. It also checks that neither the success path nor the failure path leaves the
 * file open. Open files are found by following the symbolic links in /proc/self/fd, so the check
 * relies on Linux.
 */
package com.lordeTia.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileSystemUtilsTest {

    @Test
    void countingRowsOfAGzippedFileLeavesTheFileClosed(@TempDir Path dir) throws Exception {
        Path gzipped = dir.resolve("rows.csv.gz");
        // Closing the gzip stream in the try writes its trailer before the file is read.
        try (OutputStream out = new GZIPOutputStream(Files.newOutputStream(gzipped))) {
            // Three newline-ended lines: the header and two rows, hence the expected 3.
            out.write("header\nrow1\nrow2\n".getBytes(StandardCharsets.UTF_8));
        }
        Path plain = Files.writeString(dir.resolve("plain.csv"), "not gzipped\n");

        assertEquals(3, FileSystemUtils.countRowsInGzippedFile(gzipped.toFile()));
        // The plain file has no gzip header, so counting fails. assertThrows also accepts any
        // subclass of RuntimeException.
        assertThrows(RuntimeException.class, () -> FileSystemUtils.countRowsInGzippedFile(plain.toFile()));

        // Checked after both calls, so a handle leaked by either the counting or the failing path
        // shows up here.
        assertFalse(isOpen(gzipped), "rows.csv.gz is still open");
        assertFalse(isOpen(plain), "plain.csv is still open");
    }

    /** Whether this process holds the file open, as Linux lists it in /proc/self/fd. */
    private static boolean isOpen(Path file) throws IOException {
        // Each entry of /proc/self/fd is a link to what that descriptor has open. Comparing with
        // the absolute temp path finds the file.
        try (Stream<Path> descriptors = Files.list(Path.of("/proc/self/fd"))) {
            return descriptors.anyMatch(fd -> {
                try {
                    return Files.readSymbolicLink(fd).equals(file);
                } catch (IOException e) {
                    // A descriptor can close between listing and reading its link; it then counts
                    // as not this file.
                    return false;
                }
            });
        }
    }
}
