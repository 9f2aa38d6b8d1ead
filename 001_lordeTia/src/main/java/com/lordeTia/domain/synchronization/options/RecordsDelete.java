/*
 * Lists record deletion modes for synchronization, each reporting its constant name and a
 * localization key built from a shared prefix.
 */
package com.lordeTia.domain.synchronization.options;

public enum RecordsDelete {
    SYSTEM,
    HARD,
    SOFT;

    private static final String LOCALIZATION_KEY_PREFIX = "application.domain.sync.option.recordsDelete.";

    public String getName() {
        return this.name();
    }

    public String getLabelKey() {
        return LOCALIZATION_KEY_PREFIX + this.name();
    }
}
