/*
 * Lists the choices for handling a name clash, each with a label key for its display text.
 */
package com.lordeTia.service.export.duplication;

public enum DuplicationResolutionType {

    IGNORE("application.duplicationResolutionType.ignore"),
    UPDATE("application.duplicationResolutionType.update"),
    RENAME("application.duplicationResolutionType.rename"),
    NOT_DECIDED("");

    private final String labelKey;

    DuplicationResolutionType(String labelKey) {
        this.labelKey = labelKey;
    }

    public String getName() {
        return this.name();
    }

    public String getLabelKey() {
        return labelKey;
    }

    /**
     * Returns a new array on each call, in the order IGNORE, RENAME, UPDATE, and leaves out
     * NOT_DECIDED.
     */
    public static DuplicationResolutionType[] getResolutions() {
        return new DuplicationResolutionType[] {IGNORE, RENAME, UPDATE};
    }
}
