package com.lordeTia.web.filter.query;

import java.util.regex.Pattern;

/**
 * Checks and normalizes datetime values in encoded queries. Accepts plain 'yyyy-MM-dd HH:mm:ss'
 * and the gs.dateGenerate form, whose date and time may be separated by "', '" or by whitespace
 * alone.
 */
public class DateTimeInQuery {

    private static final String DATE_REGEXP = "\\d{4}-\\d{2}-\\d{2}";
    private static final String TIME_REGEXP = "\\d{2}:\\d{2}:\\d{2}";
    private static final Pattern DATE_TIME_PATTERN = Pattern.compile("^" + DATE_REGEXP + " " + TIME_REGEXP + "$");
    private static final Pattern DATE_TIME_JS_PATTERN = Pattern.compile(
            "^javascript:gs.dateGenerate\\('" + DATE_REGEXP + "(?:',\\s*'|\\s)" + TIME_REGEXP + "'\\)$");
    private static final String SERVICE_NOW_DATE_TIME_TEMPLATE = "javascript:gs.dateGenerate('%s', '%s')";


    /**
     * Checks the shape only: digit counts are enforced but ranges are not, so a month of 13 still
     * passes.
     */
    public boolean isValidServiceNowFormat(String dateTime) {
        if (dateTime == null || dateTime.isEmpty()) {
            return false;
        }
        return DATE_TIME_PATTERN.matcher(dateTime).matches() || DATE_TIME_JS_PATTERN.matcher(dateTime).matches();
    }

    /**
     * Converts datetime from 'yyyy-MM-dd HH:mm:ss' or 'javascript:gs.dateGenerate(...)' to ServiceNow query format.
     *
     * @param dateTime datetime string in format 'yyyy-MM-dd HH:mm:ss' or 'javascript:gs.dateGenerate(...)'
     * @return datetime string in format "javascript:gs.dateGenerate('yyyy-MM-dd', 'HH:mm:ss')".
     */
    public String toServiceNowFormat(String dateTime) {
        if (dateTime == null || dateTime.isEmpty()) {
            return "";
        }

        // Input already in the JS form is returned unchanged, including the whitespace-separated
        // variant.
        if (DATE_TIME_JS_PATTERN.matcher(dateTime).matches()) {
            return dateTime;
        } else if (isValidServiceNowFormat(dateTime)) {
            // Pattern to parse datetime of format 'yyyy-MM-dd HH:mm:ss' and convert to ServiceNow format.
            String[] chunks = dateTime.split(" ", 2);
            // Splits at the first space only, e.g. 'D T' becomes javascript:gs.dateGenerate('D',
            // 'T').
            return SERVICE_NOW_DATE_TIME_TEMPLATE.formatted(chunks[0], chunks[1]);
        }

        // Unrecognized input yields an empty string, the same result as null or empty input.
        return "";
    }

}
