/*
 * Picks a free target file name for an attachment and recognises names produced that way.
 * getNewFileName tries the sanitized name, then a sys_id prefix, then numbered variants, then
 * sys_id-based fallbacks. A name counts as taken if the pending registry holds it or, when
 * required, if it exists in target storage; the chosen path is reserved before it is returned.
 * isRenamedInServiceNow works the other way, deciding whether a stored name could be one of those
 * derived forms of the source name.
 */
package com.lordeTia.service.mirror.attachment;

import com.lordeTia.domain.synchronization.options.AttachmentsFileNamingStrategy;
import com.lordeTia.service.mirror.storage.TargetStorage;
import com.lordeTia.util.FileSystemUtils;

import java.nio.file.Path;
import java.util.Objects;
import java.util.function.BiPredicate;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class AttachmentFileName {

    /**
     * An underscore followed only by digits, the suffix the numbering loop adds; it is matched
     * against what remains after the base name and extension are removed.
     */
    private static final Pattern pattern = Pattern.compile("_\\d+");

    /**
     * Both the property and the no-arg constructor default to true; when false, duplicates get
     * numbered names with no sys_id prefix.
     */
    @Value("${lordeTia.attachment.prefixDuplicatesWithSysId:true}")
    private boolean prefixDuplicatesWithSysId;

    public AttachmentFileName() {
        this(true);
    }

    public AttachmentFileName(boolean prefixDuplicatesWithSysId) {
        this.prefixDuplicatesWithSysId = prefixDuplicatesWithSysId;
    }

    /**
     * @return false if {@code dbName} is {@code snName}, possibly prefixed with the sanitized sys_id
     * or numbered with an "_N" suffix, otherwise true
     */
    public boolean isRenamedInServiceNow(String snName, String dbName, String sysId) {
        if (Objects.equals(snName, dbName)) {
            return false;
        }

        String sanitizedSysId = FileSystemUtils.sanitizeFilename(sysId);

        // Without the sys_id prefix: snName "report.pdf" and dbName "report_2.pdf" leave "_2"
        // after stripping "report" and ".pdf", which matches, so the result is false.
        if (!dbName.startsWith(sanitizedSysId + "_")) {
            String baseNameSn = FilenameUtils.getBaseName(snName);
            String extensionSn = getExtension(snName);
            String chunk = dbName
                    .replace(baseNameSn, "")
                    .replace(extensionSn, "");

            return !pattern.matcher(chunk).matches();
        }

        // Example with sys_id "abc": dbName "abc_report.pdf" is exactly the prefixed source name,
        // so it is not a rename.
        if (Objects.equals(sanitizedSysId + "_" + snName, dbName)) {
            return false;
        }

        String baseNameSn = FilenameUtils.getBaseName(snName);
        String extensionSn = getExtension(snName);
        // Example: "abc_report_3.pdf" becomes "_3.pdf" and then "_3", which matches the pattern,
        // so the result is false.
        String chunk = dbName
                .replace(sanitizedSysId + "_" + baseNameSn, "")
                .replace(extensionSn, "");

        return !pattern.matcher(chunk).matches();
    }

    public Path getNewFileName(Path file,
                               String sysId,
                               TargetStorage targetStorage,
                               PendingAttachmentFileNameRegistry pendingAttachmentFileNameRegistry,
                               AttachmentsFileNamingStrategy fileNamingStrategy) {
        String originalName = file.getFileName().toString();
        Path originalDirPath = file.getParent();
        String newName = FileSystemUtils.sanitizeFilename(file.getFileName().toString());
        Path newFilePath = originalDirPath.resolve(newName);
        String baseNameWithUnderscore = null;
        String extension = null;
        int i = 0;
        int fallback = 0;

        // On cloud storage with a strategy whose names are unique, storage is not queried and only
        // the registry is consulted.
        boolean checkIfFileExists = !targetStorage.config().isCloudStorage() || !fileNamingStrategy.namesAreUnique();

        BiPredicate<String, Path> fileExists = (fName, fPath) -> {
            return pendingAttachmentFileNameRegistry.isReserved(fPath.toString()) ||
                    checkIfFileExists && targetStorage.exists(fPath);
        };

        // On the first collision the sys_id is prefixed: with "report.pdf" taken and sys_id "abc",
        // the next candidate is "abc_report.pdf".
        if (prefixDuplicatesWithSysId && fileExists.test(newName, newFilePath)) {
            newName = FileSystemUtils.sanitizeFilename(sysId + "_" + newName);
            newFilePath = originalDirPath.resolve(newName);
        }

        String previousNumberedName = null;

        // Numbered candidates use the base name and extension of the original, unsanitized name:
        // abc_report_0.pdf, abc_report_1.pdf and so on, or report_0.pdf onward when prefixing is
        // off.
        while (fileExists.test(newName, newFilePath)) {

            if (baseNameWithUnderscore == null) {
                baseNameWithUnderscore = FilenameUtils.getBaseName(originalName) + "_";
                extension = getExtension(originalName);
            }

            if (fallback == 0) {
                newName = FileSystemUtils.sanitizeFilename(
                        (prefixDuplicatesWithSysId ? sysId + "_" : "")
                                + baseNameWithUnderscore + i + extension
                );
            }

            // If sanitizing makes a numbered candidate equal to the previous one, numbering cannot
            // advance. The loop then switches for good to the sys_id plus a fallback counter:
            // abc_0.pdf, abc_1.pdf and so on.
            if (fallback > 0 || Objects.equals(previousNumberedName, newName)) {
                newName = FileSystemUtils.sanitizeFilename(sysId + "_" + fallback + extension);
                fallback++;
            }

            previousNumberedName = newName;
            newFilePath = originalDirPath.resolve(newName);
            i++;
        }

        // A false result from reserve ends in IllegalStateException instead of a returned path.
        if (!pendingAttachmentFileNameRegistry.reserve(newFilePath.toString())) {
            throw new IllegalStateException("Failed to reserve unique file name: " + newName);
        }

        return newFilePath;
    }

    private String getExtension(String originalName) {
        // Returns the extension with its leading dot, or an empty string when there is none, so it
        // can be appended directly; "a.tar.gz" gives ".gz".
        String extension = FilenameUtils.getExtension(originalName);

        if (!extension.isEmpty()) {
            extension = "." + extension;
        }

        return extension;
    }

}
