/*
 * Picks timestamp with time zone for the schedule date-time column when date-times are stored with
 * the local timezone, otherwise timestamp.
 */
package com.lordeTia.mirrordb.conversion.definition.impl.overrides;

import com.lordeTia.service.mirror.dialect.dataType.MirrorDataType;

public class ScheduleDateTimeRedshift extends AbstractScheduleDateTime {

    @Override
    protected MirrorDataType getMirrorDataType() {
        return MirrorDataType.getDateTime(isStoreDateTimeWithLocalTimezone() ? "timestamp with time zone" : "timestamp");
    }
}
