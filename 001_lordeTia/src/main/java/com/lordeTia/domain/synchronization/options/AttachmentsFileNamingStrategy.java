/*
 * Lists attachment file naming strategies, giving each a name and a localization key, and tells
 * whether a strategy yields unique names.
 */
package com.lordeTia.domain.synchronization.options;

public enum AttachmentsFileNamingStrategy {
    SYS_ID_AND_FILE_NAME,
    FILE_NAME,
    SYSTEM;

    private static final String LOCALIZATION_KEY_PREFIX = "application.domain.sync.option.attFileNamingStrategy.";

    public String getName() {
        return this.name();
    }

    public String getLabelKey() {
        return LOCALIZATION_KEY_PREFIX + this.name();
    }

    /**
     * Only SYS_ID_AND_FILE_NAME counts as unique; FILE_NAME and SYSTEM both return false.
     */
    public boolean namesAreUnique() {
        return this == SYS_ID_AND_FILE_NAME;
    }
}
