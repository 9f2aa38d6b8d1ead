/*
 * Per-enum-constant tallies where a missing or null count reads as zero, both in getNumber and in
 * the total from getSum.
 */
package com.lordeTia.dto;

import java.util.HashMap;

public class CountsByType<T extends Enum<T>> extends HashMap<T, Long> {
    public Long getSum() {
        long sum = 0;

        for (Long number : this.values()) {
            if (number != null) {
                sum += number;
            }
        }
        return sum;
    }

    public Long getNumber(T type) {
        Long number = this.get(type);
        if (number == null) {
            number = 0L;
        }
        return number;
    }
}
