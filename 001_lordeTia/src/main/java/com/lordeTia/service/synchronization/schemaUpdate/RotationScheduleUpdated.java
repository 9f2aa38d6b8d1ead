/*
 * Carries the before and after values of one schedule record, identified by its sys_id: the table
 * name, the valid-from and valid-to dates and the offline flag. Each pair is stored exactly as
 * passed to the constructor and read back through getters. toString renders every pair as old->new
 * for logs and leaves the sys_id out.
 */
package com.lordeTia.service.synchronization.schemaUpdate;

import com.lordeTia.util.StringUtilsExtension;

import java.text.SimpleDateFormat;
import java.util.Date;

public class RotationScheduleUpdated
{
    private final String scheduleSysId;
    private final String oldTableName;
    private final String newTableName;
    /**
     * Either date of a pair may be null, because param renders a null date as an empty string.
     */
    private final Date oldValidFrom;
    private final Date newValidFrom;
    private final Date oldValidTo;
    private final Date newValidTo;
    private final Boolean oldOffline;
    private final Boolean newOffline;

    public RotationScheduleUpdated(final String scheduleSysId,
                                   final String oldTableName,
                                   final String newTableName,
                                   final Date oldValidFrom,
                                   final Date newValidFrom,
                                   final Date oldValidTo,
                                   final Date newValidTo,
                                   final Boolean oldOffline,
                                   final Boolean newOffline) {
        this.scheduleSysId = scheduleSysId;
        this.oldTableName = oldTableName;
        this.newTableName = newTableName;
        this.oldValidFrom = oldValidFrom;
        this.newValidFrom = newValidFrom;
        this.oldValidTo = oldValidTo;
        this.newValidTo = newValidTo;
        this.oldOffline = oldOffline;
        this.newOffline = newOffline;
    }

    public String getScheduleSysId() {
        return scheduleSysId;
    }

    public String getOldTableName() {
        return oldTableName;
    }

    public String getNewTableName() {
        return newTableName;
    }

    public Date getOldValidFrom() {
        return oldValidFrom;
    }

    public Date getNewValidFrom() {
        return newValidFrom;
    }

    public Date getOldValidTo() {
        return oldValidTo;
    }

    public Date getNewValidTo() {
        return newValidTo;
    }

    public Boolean getOldOffline() {
        return oldOffline;
    }

    public Boolean getNewOffline() {
        return newOffline;
    }

    @Override
    public String toString() {
        // A new formatter is built on each call because SimpleDateFormat keeps mutable state and
        // is not safe to share between threads. It formats in the JVM default time zone.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Example: with table names t1 and t2 and all four dates null, the middle of the result
        // reads 'from: ->, to: ->', since param turns each null date into an empty string.
        return String.format(
                "%s->%s (from: %s->%s, to: %s->%s, offline: %s->%s)",
                StringUtilsExtension.getNonNullString(oldTableName),
                StringUtilsExtension.getNonNullString(newTableName),
                param(simpleDateFormat, oldValidFrom),
                param(simpleDateFormat, newValidFrom),
                param(simpleDateFormat, oldValidTo),
                param(simpleDateFormat, newValidTo),
                StringUtilsExtension.getNonNullString(oldOffline),
                StringUtilsExtension.getNonNullString(newOffline)
        );
    }

    /**
     * The null guard is needed because SimpleDateFormat.format throws on a null Date.
     */
    private String param(SimpleDateFormat simpleDateFormat, Date date) {
        if (date == null) {
            return "";
        }
        return simpleDateFormat.format(date);
    }
}
