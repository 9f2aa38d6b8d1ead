/*
 * Holds, for one day, how many records were inserted, updated and deleted. The three constructors
 * take Long counts, Integer counts, or a calendar date given as year, month and day. The counts
 * are stored as boxed Longs and may be null, except through the Integer constructor, which unboxes
 * them.
 */
package com.lordeTia.dto;

import java.util.Calendar;
import java.util.Date;

@SuppressWarnings("WeakerAccess")
public class SynchronizedCountsForDateDto {

    private Date date;

    private Long insertedCount;
    private Long updatedCount;
    private Long deletedCount;

    public SynchronizedCountsForDateDto(Date date, Long insertedCount, Long updatedCount, Long deletedCount) {
        this.date = date;
        this.insertedCount = insertedCount;
        this.updatedCount = updatedCount;
        this.deletedCount = deletedCount;
    }

    /**
     * Widens each Integer to Long, so a null count throws NullPointerException here.
     */
    public SynchronizedCountsForDateDto(Date date, Integer insertedCount, Integer updatedCount, Integer deletedCount) {
        this.date = date;
        this.insertedCount = insertedCount.longValue();
        this.updatedCount = updatedCount.longValue();
        this.deletedCount = deletedCount.longValue();
    }

    public SynchronizedCountsForDateDto(int year, int month, int day, Long insertedCount, Long updatedCount, Long deletedCount) {
        setDate(year, month, day);
        this.insertedCount = insertedCount;
        this.updatedCount = updatedCount;
        this.deletedCount = deletedCount;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    private void setDate(int year, int month, int day) {
        Calendar cal = Calendar.getInstance();
        // Calendar months are zero-based, so month 3 becomes 2; hours, minutes and seconds are
        // zeroed in the default time zone.
        cal.set(year, month - 1, day, 0, 0, 0);
        // This set call leaves the milliseconds taken from the current time by getInstance, so
        // they are cleared separately to land exactly on midnight.
        cal.set(Calendar.MILLISECOND, 0);
        this.date = cal.getTime();
    }

    public Long getInsertedCount() {
        return insertedCount;
    }

    public void setInsertedCount(Long insertedCount) {
        this.insertedCount = insertedCount;
    }

    public Long getUpdatedCount() {
        return updatedCount;
    }

    public void setUpdatedCount(Long updatedCount) {
        this.updatedCount = updatedCount;
    }

    public Long getDeletedCount() {
        return deletedCount;
    }

    public void setDeletedCount(Long deletedCount) {
        this.deletedCount = deletedCount;
    }
}
