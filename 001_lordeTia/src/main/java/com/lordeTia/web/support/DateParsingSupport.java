/*
 * Converts between user-entered date-time strings and Date values, both ways.
 */
package com.lordeTia.web.support;

import java.util.Date;

public interface DateParsingSupport {

    Date parseUserInputDateTimeToUtcDate(String input);

    String formatToUserInput(Date input);

    String formatToUserInputWithSeconds(Date input);
}
