/*
 * Picks TIMESTAMP_LTZ for the schedule date-time column when date-times are stored with the local
 * timezone, otherwise TIMESTAMP_NTZ.
 */
package com.lordeTia.mirrordb.conversion.definition.impl.overrides;

import com.lordeTia.service.mirror.dialect.dataType.MirrorDataType;

public class ScheduleDateTimeSnowflake extends AbstractScheduleDateTime {

    @Override
    protected MirrorDataType getMirrorDataType() {
        return MirrorDataType.getDateTime(isStoreDateTimeWithLocalTimezone() ? "TIMESTAMP_LTZ" : "TIMESTAMP_NTZ");
    }
}
