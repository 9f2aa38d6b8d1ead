/*
 * Two-valued option for whether deleted records are checked, convertible to and from boolean.
 */
package com.lordeTia.streamingComparator.options;

public enum CheckDeleted {
    YES,NO;

    public static CheckDeleted from(boolean val) {
        return val ? YES : NO;
    }

    public boolean asBoolean() {
        return this == YES;
    }
}
