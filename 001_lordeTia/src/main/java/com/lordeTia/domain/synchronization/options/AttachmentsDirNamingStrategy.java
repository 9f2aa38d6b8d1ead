/*
 * Lists the ways an attachments directory can be named, each reporting its constant name and a
 * prefixed localization key.
 */
package com.lordeTia.domain.synchronization.options;

public enum AttachmentsDirNamingStrategy {
     SYS_ID,
     COLUMN,
     SYSTEM;

    private static final String LOCALIZATION_KEY_PREFIX = "application.domain.sync.option.attDirNamingStrategy.";

    public String getName() {
        return this.name();
    }

    public String getLabelKey() {
        return LOCALIZATION_KEY_PREFIX + this.name();
    }
}
