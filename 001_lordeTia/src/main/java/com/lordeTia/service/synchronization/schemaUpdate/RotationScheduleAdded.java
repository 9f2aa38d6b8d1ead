/*
 * Describes one newly found rotation schedule, with its table and validity window, and formats it
 * for logs.
 */
package com.lordeTia.service.synchronization.schemaUpdate;

import com.lordeTia.util.StringUtilsExtension;

import java.text.SimpleDateFormat;
import java.util.Date;

public class RotationScheduleAdded {

    private final String scheduleSysId;
    private final String tableName;
    private final Date validFrom;
    private final Date validTo;

    public RotationScheduleAdded(String scheduleSysId, String tableName, Date validFrom, Date validTo) {
        this.scheduleSysId = scheduleSysId;
        this.tableName = tableName;
        this.validFrom = validFrom;
        this.validTo = validTo;
    }

    public String getScheduleSysId() {
        return scheduleSysId;
    }

    public String getTableName() {
        return tableName;
    }

    public Date getValidFrom() {
        return validFrom;
    }

    public Date getValidTo() {
        return validTo;
    }

    @Override
    public String toString() {
        // A new SimpleDateFormat per call uses the JVM default time zone and a 24-hour clock; a
        // null date prints as an empty string, so with both dates null the parentheses hold only
        // the dash.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return String.format("%s (%s-%s)", StringUtilsExtension.getNonNullString(tableName), param(validFrom, simpleDateFormat), param(validTo, simpleDateFormat));
    }

    private String param(Date value, SimpleDateFormat simpleDateFormat) {
        if (value == null) {
            return "";
        } else {
            return simpleDateFormat.format(value);
        }
    }
}
