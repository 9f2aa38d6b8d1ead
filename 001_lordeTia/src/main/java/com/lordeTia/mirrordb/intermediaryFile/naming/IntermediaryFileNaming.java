/*
 * Declares the pieces of an intermediary file name, namely format, compression and file kind, each
 * printing as the lower-case text used in names. Also declares how names are created and how a
 * local file is matched to its sync.
 */
package com.lordeTia.mirrordb.intermediaryFile.naming;

import java.io.File;
import java.util.Optional;

public interface IntermediaryFileNaming {

    enum Format {
        CSV, PARQUET;

        @Override
        public String toString() {
            return name().toLowerCase();
        }
    }

    enum Compression {
        NONE, GZIP;

        @Override
        public String toString() {
            // NONE prints empty, which is why IntermediaryFileName checks for NONE before adding a
            // dot.
            return this == NONE? "" : name().toLowerCase();
        }
    }

    enum Type {
        DATA("data"),
        DELETED("deleted"),
        ARCHIVED("archived"),
        ;

        /**
         * This text is written into names. parse matches constant names after upper-casing, and
         * the two agree because each code is the lower-case constant name.
         */
        private final String code;

        Type(String code) {
            this.code = code;
        }

        @Override
        public String toString() {
            return code;
        }
    }

    IntermediaryFileName getName(Long syncId,
                                 Long logId,
                                 int threadNumber,
                                 Format format,
                                 Compression compression,
                                 Type type,
                                 Optional<String> sourceShard);

    Optional<Long> getSyncId(String fileName);
    Optional<Long> getSyncId(File file);

    boolean belongsToSync(File file, Long syncId);
}
