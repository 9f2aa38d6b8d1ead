/*
 * Stores a set of weekdays as one int bit mask, converts single days to and from cron day numbers,
 * and rotates days around the week. getDaysSum packs a list into bits, and fromDaysSum unpacks
 * them in Monday-to-Sunday order through setToList and isInDays. The offset methods shift days by
 * ordinal with wraparound; the Date overload takes its shift from the two dates' days of the week.
 */
package com.lordeTia.service;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public enum DaysOfWeekEnum {

    /**
     * dayNumber is the bit position, so MONDAY has value 1 and SUNDAY has value 64. The digit in
     * each key runs 1 to 6 and then 0 for Sunday, so it does not follow dayNumber.
     */
    MONDAY(0, "common.day.1.short"),
    TUESDAY(1, "common.day.2.short"),
    WEDNESDAY(2, "common.day.3.short"),
    THURSDAY(3, "common.day.4.short"),
    FRIDAY(4, "common.day.5.short"),
    SATURDAY(5, "common.day.6.short"),
    SUNDAY(6, "common.day.0.short");

    private final int dayNumber;

    private final String key;

    DaysOfWeekEnum(int dayNumber, String key) {
        this.dayNumber = dayNumber;
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    /**
     * Tests this day's bit. For example, daysSum 5 (Monday 1 plus Wednesday 4) is true for
     * WEDNESDAY and false for TUESDAY (bit value 2).
     */
    public boolean isInDays(int daysSum) {
        return (daysSum & (1 << this.dayNumber)) > 0;
    }

    public int getDayValue() {
        return 1 << this.dayNumber;
    }

    public String getName() {
        return name();
    }

    /**
     * Values are added, not OR-ed, so a day listed twice carries into the next bit: MONDAY twice
     * gives 2, which reads back as TUESDAY. An empty list gives 0.
     */
    public static int getDaysSum(List<DaysOfWeekEnum> days) {
        int resultSum = 0;
        for (DaysOfWeekEnum day : days) {
            resultSum += day.getDayValue();
        }
        return resultSum;
    }

    /**
     * A null sum gives an empty list. Bits above 6 are ignored, and the result is always ordered
     * Monday to Sunday.
     */
    public static List<DaysOfWeekEnum> fromDaysSum(Integer daysSum) {
        List<DaysOfWeekEnum> days = new ArrayList<>();
        if (daysSum == null) {
            return days;
        }
        setToList(days, MONDAY, daysSum);
        setToList(days, TUESDAY, daysSum);
        setToList(days, WEDNESDAY, daysSum);
        setToList(days, THURSDAY, daysSum);
        setToList(days, FRIDAY, daysSum);
        setToList(days, SATURDAY, daysSum);
        setToList(days, SUNDAY, daysSum);
        return days;
    }

    /**
     * Numbering runs from Sunday=1 to Saturday=7, the same as Calendar.DAY_OF_WEEK.
     * getFromCronValue is the inverse and throws for anything outside 1..7.
     */
    public static int getCronValue(DaysOfWeekEnum day) {
        return switch (day) {
            case MONDAY -> 2;
            case TUESDAY -> 3;
            case WEDNESDAY -> 4;
            case THURSDAY -> 5;
            case FRIDAY -> 6;
            case SATURDAY -> 7;
            case SUNDAY -> 1;
        };
    }

    public static DaysOfWeekEnum getFromCronValue(int value) {
        return switch (value) {
            case 2 -> MONDAY;
            case 3 -> TUESDAY;
            case 4 -> WEDNESDAY;
            case 5 -> THURSDAY;
            case 6 -> FRIDAY;
            case 7 -> SATURDAY;
            case 1 -> SUNDAY;
            default -> throw new IllegalArgumentException("Invalid cron value");
        };
    }

    private static void setToList(List<DaysOfWeekEnum> days, DaysOfWeekEnum day, Integer daysSum) {
        if (day.isInDays(daysSum)) {
            days.add(day);
        }
    }

    public DaysOfWeekEnum offset(int offset) {
        // Java's % keeps the sign of the dividend, so a negative offset is wrapped here.
        // MONDAY.offset(-1): (0-1)%7 = -1, then 7-1 = 6, which is SUNDAY. SUNDAY.offset(2): 8%7 =
        // 1, which is TUESDAY.
        int index = (ordinal() + offset) % values().length;
        if (index < 0) {
            index = values().length + index;
        }
        return values()[index];
    }

    public static List<DaysOfWeekEnum> offset(List<DaysOfWeekEnum> weeklySyncDays, int offset) {
        // The TreeSet sorts by ordinal and merges days that land on the same result, so the
        // returned list is Monday-first with no repeats.
        Set<DaysOfWeekEnum> daysOfWeekUTC = new TreeSet<>();
        for (DaysOfWeekEnum day : weeklySyncDays) {
            daysOfWeekUTC.add(day.offset(offset));
        }
        return new ArrayList<>(daysOfWeekUTC);
    }

    /**
     * The shift is the difference in DAY_OF_WEEK of the two dates, read in the default time zone.
     */
    public static List<DaysOfWeekEnum> offset(List<DaysOfWeekEnum> weeklySyncDays, Date fromDate, Date toDate) {
        Calendar fromCal = Calendar.getInstance();
        fromCal.setTime(fromDate);
        Calendar toCal = Calendar.getInstance();
        toCal.setTime(toDate);
        // From Saturday (7) to Sunday (1) this gives -6, which offset wraps to the same day as +1.
        int daysOffset = toCal.get(Calendar.DAY_OF_WEEK) - fromCal.get(Calendar.DAY_OF_WEEK);
        return offset(weeklySyncDays, daysOffset);
    }

}
