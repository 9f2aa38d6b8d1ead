package com.lordeTia.service.mirror.tasks;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Objects;

/**
 * The sys id values of the last record read, one per sys id column (several for a view), in column
 * order. A batch continues after these values; empty strings mean nothing has been read yet.
 */
@SuppressWarnings("serial")
public class LastSysIds extends ArrayList<String> {

    public LastSysIds() {
        super();
    }

    public LastSysIds(int initialCapacity) {
        super(initialCapacity);
    }

    public LastSysIds(Collection<String> sysIds) {
        super(sysIds);
    }

    /**
     * One empty string per sys id column: the start, before any record.
     */
    public static LastSysIds create(int size) {
        return new LastSysIds(Collections.nCopies(size, ""));
    }

    public static LastSysIds from(String sysId) {
        LastSysIds lastSysIds = new LastSysIds(1);
        lastSysIds.add(sysId);
        return lastSysIds;
    }

    public boolean containsOnlyEmptyString() {
        return stream().allMatch(""::equals);
    }

    public boolean containsOnlyNullOrEmptyString() {
        return stream().allMatch(it -> Objects.toString(it, "").isEmpty());
    }
}
