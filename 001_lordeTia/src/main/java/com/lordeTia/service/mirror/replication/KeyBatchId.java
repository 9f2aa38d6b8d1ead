/*
 * Identifies one batch of keys within a string key range by pairing the range with a batch number.
 * equals and hashCode use both values, so instances work as map or set keys.
 */
package com.lordeTia.service.mirror.replication;

import com.google.common.collect.Range;
import com.lordeTia.service.mirror.replication.impl.diff.RangeUtils;

import java.util.Objects;

public class KeyBatchId {

    private final Range<String> range;

    private final int batchNumber;

    public KeyBatchId(Range<String> range, int batchNumber) {
        this.range = range;
        this.batchNumber = batchNumber;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        KeyBatchId that = (KeyBatchId) o;
        return batchNumber == that.batchNumber && Objects.equals(range, that.range);
    }

    @Override
    public int hashCode() {
        return Objects.hash(range, batchNumber);
    }

    @Override
    public String toString() {
        // Gives the range's short form, a colon and the number; toStringShort drops the range.
        return RangeUtils.toShortString(range) + ":" + batchNumber;
    }

    public String toStringShort() {
        return String.valueOf(batchNumber);
    }
}
