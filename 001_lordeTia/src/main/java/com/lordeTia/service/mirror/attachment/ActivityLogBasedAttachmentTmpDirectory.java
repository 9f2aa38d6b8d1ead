/*
 * Builds a temporary attachment directory for each job from the JVM temp dir, the sync's mirror
 * filesystem id and the activity log entity id of the job data held in MirrorJobDataHolder. It
 * also names gzipped files and the ungzipped subdirectory inside it. Each path is recomputed on
 * every call, so results follow whatever job data the holder returns at that moment.
 */
package com.lordeTia.service.mirror.attachment;

import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.MirrorJobDataHolder;

import java.io.File;
import java.nio.file.Path;
import java.util.regex.Pattern;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

@Component
public class ActivityLogBasedAttachmentTmpDirectory implements AttachmentTmpDirectory {
    private static final String UNGZIPPED_DIR_NAME = "ungzipped";

    private static final String GZIPPED_FILE_EXTENSION = ".gz";

    @Value("${java.io.tmpdir}")
    private String tmpDir;

    @Autowired
    private MirrorJobDataHolder mirrorJobDataHolder;

    @Override
    public String getAbsolutePath() {
        MirrorJobData mirrorJobData = mirrorJobDataHolder.get();
        // Throws IllegalArgumentException when the holder has no job data.
        Assert.notNull(mirrorJobData, "Failed to find MirrorJobData.");
        // Example: tmpDir "/tmp", mirror filesystem id 7 and entity id 42 give
        // "/tmp/7/attachment_42".
        return tmpDir
                + File.separator
                + mirrorJobData.getSync().getMirrorFsId()
                + File.separator
                + AttachmentTmpDirName.NAME_PREFIX
                + mirrorJobData.getActivityLog().getEntityId();
    }

    @Override
    public File getAsFile() {
        return new File(getAbsolutePath());
    }

    @Override
    public File getGzippedFileBySysId(String sysId) {
        // The sys_id is used as the file name as-is, with ".gz" appended.
        return new File(getAbsolutePath(), sysId + GZIPPED_FILE_EXTENSION);
    }

    @Override
    public String getUngzippedDirAbsolutePath() {
        return getAbsolutePath() + File.separator + UNGZIPPED_DIR_NAME;
    }

    public static class AttachmentTmpDirName {

        private static final String NAME_PREFIX = "attachment_";

        /**
         * Matches only the prefix followed by one or more digits, the shape create produces for a
         * non-negative id.
         */
        private static final Pattern ATTACHMENT_DIR_REGEX = Pattern.compile(NAME_PREFIX + "\\d+");

        public static boolean isAttachmentDir(Path path) {
            return ATTACHMENT_DIR_REGEX.matcher(path.getFileName().toString()).matches();
        }

        public static Long extractId(Path path) {
            if (!isAttachmentDir(path)) {
                throw new RuntimeException("Provided path is not an attachment directory.");
            }
            String name = path.getFileName().toString();
            // The check above guarantees only digits, but a run too long for a long still throws
            // NumberFormatException.
            return Long.parseLong(name.substring(NAME_PREFIX.length()));
        }

        public static String create(Long id) {
            return NAME_PREFIX + id;
        }

    }
}
