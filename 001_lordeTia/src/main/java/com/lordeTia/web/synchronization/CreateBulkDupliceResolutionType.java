/*
 * Lists the two ways duplicates are handled when synchronizations are created in bulk; each way
 * carries a message key for its label.
 */
package com.lordeTia.web.synchronization;

public enum CreateBulkDupliceResolutionType {

    IGNORE("application.createBulkDupliceResolutionType.ignore"),
    RENAME("application.createBulkDupliceResolutionType.rename");

    private final String labelKey;

    CreateBulkDupliceResolutionType(String labelKey) {
        this.labelKey = labelKey;
    }

    public String getName() {
        return name();
    }

    public String getLabelKey() {
        return labelKey;
    }
}
