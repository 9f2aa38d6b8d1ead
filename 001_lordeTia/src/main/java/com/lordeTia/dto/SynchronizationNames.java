/*
 * Value pair of a sync name and a mirror table name; both are set only through the private init
 * called by the constructor, and equality compares both.
 */
package com.lordeTia.dto;

import java.util.Objects;

public class SynchronizationNames {
    private String syncName;

    private String mirrorTableName;

    public SynchronizationNames(String syncName, String mirrorTableName) {
        init(syncName, mirrorTableName);
    }

    private void init(String syncName, String mirrorTableName) {
        this.syncName = syncName;
        this.mirrorTableName = mirrorTableName;
    }

    public String getSyncName() {
        return syncName;
    }

    public String getMirrorTableName() {
        return mirrorTableName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass rather than instanceof, so a subclass instance never equals a plain one.
        if (o == null || getClass() != o.getClass()) return false;
        SynchronizationNames that = (SynchronizationNames) o;
        return Objects.equals(syncName, that.syncName) && Objects.equals(mirrorTableName, that.mirrorTableName);
    }

    @Override
    public int hashCode() {
        // Null names hash as 0, matching equals, which treats two nulls as equal.
        int result = syncName != null ? syncName.hashCode() : 0;
        result = 31 * result + (mirrorTableName != null ? mirrorTableName.hashCode() : 0);
        return result;
    }
}
