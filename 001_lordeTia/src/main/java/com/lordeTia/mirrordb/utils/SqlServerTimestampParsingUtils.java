/*
 * Parses SQL Server datetimeoffset text into a Timestamp at the instant the text's offset denotes.
 */
package com.lordeTia.mirrordb.utils;

import java.sql.Timestamp;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Date;

public abstract class SqlServerTimestampParsingUtils {

    /**
     * Requires seven fraction digits, then a space and an offset such as +01:00; ZZZZZ also
     * accepts Z for a zero offset.
     */
    public static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSSSSSS ZZZZZ");

    private SqlServerTimestampParsingUtils() {
        // nothing to do here
    }

    public static Timestamp parseDateTimeOffsetToTimestamp(String valueToParse) throws DateTimeParseException {
        // Null input returns null; malformed text throws DateTimeParseException to the caller.
        if (valueToParse == null) return null;
        ZonedDateTime zdt = ZonedDateTime.parse(valueToParse, DATE_TIME_FORMATTER);
        // Going through Date keeps only milliseconds, so the last four fraction digits are
        // dropped.
        return new Timestamp(Date.from(zdt.toInstant()).getTime());
    }
}
