/*
 * Supplies the current time as a Date or as a LocalDateTime.
 */
package com.lordeTia.util;

import java.time.LocalDateTime;
import java.util.Date;

public interface DateTimeProvider {
    Date getCurrentDate();
    LocalDateTime getCurrentLocalDateTime();
}
