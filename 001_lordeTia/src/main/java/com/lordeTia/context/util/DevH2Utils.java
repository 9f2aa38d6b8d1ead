/*
 * Supports development startup by finding the H2 version declared in the project's pom.xml and
 * unpacking a jar, which is a zip archive, into a directory. The caller resolves the jar location
 * from that version.
 */
package com.lordeTia.context.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class DevH2Utils {

    private DevH2Utils() {
        // Utility class.
    }

    public static String extractH2Version(String targetDirAbsolutePath) throws IOException {
        // Expects the build output directory, whose parent holds pom.xml; for example,
        // /proj/target resolves to /proj/target/../pom.xml.
        return extractH2VersionFromPomXml(new File(targetDirAbsolutePath + "/../pom.xml").toPath());
    }

    public static String extractH2VersionFromPomXml(Path pomXmlPath) throws IOException {
        List<String> lines = Files.readAllLines(pomXmlPath, StandardCharsets.UTF_8);
        // Works as a two-state scan. State 0 waits for the H2 groupId line. State 1 takes the
        // first later line that mentions version and is not an XML comment. If no such line
        // exists, the result is an empty string.
        int state = 0;
        String version = "";
        for (String line : lines) {
            if (state == 0 && line.contains("<groupId>com.h2database</groupId>")) {
                state = 1;
            } else if (state == 1 && line.contains("version") && !line.contains("<!--")) {
                // Removes everything up to and including the opening version tag, and everything
                // from the closing tag on; for example, "  <version>X</version>" yields "X".
                version = line.replaceAll(".*<version>", "").replaceAll("</version>.*", "");
                break;
            }
        }
        return version;
    }

    public static void unzip(String zipFilePath, String destDirectory) throws IOException {
        try (var zipIs = new ZipInputStream(new FileInputStream(zipFilePath))) {
            ZipEntry zEntry;
            while ((zEntry = zipIs.getNextEntry()) != null) {
                // Joins each entry's path, exactly as stored in the archive, onto destDirectory.
                String name = destDirectory + File.separator + zEntry.getName();
                if (zEntry.isDirectory()) {
                    Files.createDirectories(Path.of(name));
                } else {
                    // Creates missing parent directories first, because a file entry can appear
                    // before any entry for its directory.
                    createFile(name);
                    var fos = new FileOutputStream(name);
                    byte[] buffer = new byte[1024];
                    int len;
                    // Stops at the end of the current entry, not the end of the archive; the next
                    // getNextEntry call moves on to the following entry.
                    while ((len = zipIs.read(buffer)) > 0) {
                        fos.write(buffer, 0, len);
                    }
                    fos.close();
                    zipIs.closeEntry();
                }
            }
        }
    }

    private static void createFile(String name) throws IOException {
        var path = new File(name).toPath();
        if (!Files.exists(path.getParent())) {
            Files.createDirectories(path.getParent());
        }
        if (!Files.exists(path)) {
            Files.createFile(path);
        }

    }
}
