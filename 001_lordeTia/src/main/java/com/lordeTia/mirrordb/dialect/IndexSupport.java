/*
 * Immutable pair of flags for a dialect's index handling: whether indexes are supported, and
 * whether an index must be dropped before its column. getNotSupported returns one shared instance
 * with both flags false.
 */
package com.lordeTia.mirrordb.dialect;

public class IndexSupport {
    private static final IndexSupport NOT_SUPPORTED = new IndexSupport(false, false);

    private final boolean supported;
    private final boolean haveToDropIndexBeforeDroppingColumn;

    public IndexSupport(boolean supported, boolean haveToDropIndexBeforeDroppingColumn) {
        this.supported = supported;
        this.haveToDropIndexBeforeDroppingColumn = haveToDropIndexBeforeDroppingColumn;
    }

    public boolean isSupported() {
        return supported;
    }

    public boolean haveToDropIndexBeforeDroppingColumn() {
        return haveToDropIndexBeforeDroppingColumn;
    }

    public static IndexSupport getNotSupported() {
        return NOT_SUPPORTED;
    }
}
