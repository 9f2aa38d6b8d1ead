/*
 * Picks datetimeoffset for the schedule date-time column when date-times are stored with the local
 * timezone, otherwise datetime2.
 */
package com.lordeTia.mirrordb.conversion.definition.impl.overrides;

import com.lordeTia.service.mirror.dialect.dataType.MirrorDataType;

public class ScheduleDateTimeSynapse extends AbstractScheduleDateTime {

    @Override
    protected MirrorDataType getMirrorDataType() {
        return MirrorDataType.getDateTime(isStoreDateTimeWithLocalTimezone() ? "datetimeoffset" : "datetime2");
    }
}
