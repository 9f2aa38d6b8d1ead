/*
 * Lists the attachment synchronization algorithm choices, each reporting its constant name and a
 * localization key built from a shared prefix.
 */
package com.lordeTia.domain.synchronization.options;

public enum AttachmentsAlgorithm {
    AUTO,
    SYS_ATTACHMENTS_FIRST,
    TABLE_TO_MIRROR_FIRST;

    private static final String LOCALIZATION_KEY_PREFIX = "application.domain.sync.option.attAlg.";

    public String getName() {
        return this.name();
    }

    public String getLabelKey() {
        return LOCALIZATION_KEY_PREFIX + this.name();
    }
}
