package com.lordeTia.dto.snc;

/**
 * Outcome of an index check for a single column, with hints on why an index may be missing.
 */
public class HasIndexResult {

    private final boolean hasIndex;

    /**
     * Whether a missing index is probably caused by access restrictions (ACL)
     */
    private final boolean probableAclIssue;

    /**
     * Whether an index was found through the virtual database
     */
    private final boolean vDbIndexExists;

    public HasIndexResult(boolean hasIndex, boolean probableAclIssue, boolean vDbIndexExists) {
        this.hasIndex = hasIndex;
        this.probableAclIssue = probableAclIssue;
        this.vDbIndexExists = vDbIndexExists;
    }

    public boolean getHasIndex() {
        return hasIndex;
    }

    public boolean getProbableAclIssue() {
        return probableAclIssue;
    }

    public boolean getvDbIndexExists() {
        return vDbIndexExists;
    }

}
