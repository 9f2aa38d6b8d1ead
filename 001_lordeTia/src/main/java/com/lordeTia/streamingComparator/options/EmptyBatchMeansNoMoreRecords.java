/*
 * Two-valued option readable as a boolean, where only YES maps to true.
 */
package com.lordeTia.streamingComparator.options;

public enum EmptyBatchMeansNoMoreRecords {
    YES,NO;
    public boolean asBoolean() {
        return this == YES;
    }
}
