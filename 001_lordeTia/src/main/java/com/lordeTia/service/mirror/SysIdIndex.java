/*
 * Wraps an index into the ids parsed by SysId. The value -1 selects all keys, and 0 selects the
 * first.
 */
package com.lordeTia.service.mirror;

public class SysIdIndex {
    private final static int ALL_KEYS_IDX = -1;
    public static final SysIdIndex ALL_KEYS = new SysIdIndex(ALL_KEYS_IDX);
    public static final SysIdIndex FIRST_KEY = new SysIdIndex(0);

    private final int idx;

    public SysIdIndex(int idx) {
        this.idx = idx;
    }

    public int getIdx() {
        return idx;
    }

    /**
     * Equality and hash depend only on idx, so new SysIdIndex(-1) equals ALL_KEYS, which
     * SysId.extractKeysAt compares with equals.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SysIdIndex that)) return false;
        return idx == that.idx;
    }

    @Override
    public String toString() {
        return "SysIdIndex(" + idx + ")";
    }

    @Override
    public int hashCode() {
        return idx;
    }
}
