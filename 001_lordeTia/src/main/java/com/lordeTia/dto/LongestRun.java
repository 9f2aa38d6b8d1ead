/*
 * An immutable pair of a run's duration and its record count.
 */
package com.lordeTia.dto;

public class LongestRun {

    private final Long duration;
    private final Long records;

    public LongestRun(Long duration, Long records) {
        this.duration = duration;
        this.records = records;
    }

    public Long getDuration() {
        return duration;
    }

    public Long getRecords() {
        return records;
    }

    @Override
    public String toString() {
        // With duration 5 and records 100 this gives "duration=5, records=100"; a null prints as
        // null.
        return "duration=" + this.duration + ", records=" + this.records;
    }
}
