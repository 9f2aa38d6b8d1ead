/*
 * Immutable holder that returns two record lists together, the existing records and the
 * non-existing ones, exactly as passed in.
 */
package com.lordeTia.dto.snc;

public class ExistingAndNonExistingRecordLists {
    private final RecordList existing;
    private final RecordList nonExisting;

    public ExistingAndNonExistingRecordLists(RecordList existing, RecordList nonExisting) {
        this.existing = existing;
        this.nonExisting = nonExisting;
    }

    public RecordList getExisting() {
        return existing;
    }

    public RecordList getNonExisting() {
        return nonExisting;
    }
}
