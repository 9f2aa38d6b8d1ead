/*
 * Chooses timestamp with local time zone or plain timestamp by the local-timezone setting, and
 * builds the type through getDateTimeAndUseCalendar.
 */
package com.lordeTia.mirrordb.conversion.definition.impl.overrides;

import com.lordeTia.service.mirror.dialect.dataType.MirrorDataType;

public class ScheduleDateTimeOracle extends AbstractScheduleDateTime {

    @Override
    protected MirrorDataType getMirrorDataType() {
        return MirrorDataType.getDateTimeAndUseCalendar(isStoreDateTimeWithLocalTimezone() ? "timestamp with local time zone" : "timestamp");
    }
}
