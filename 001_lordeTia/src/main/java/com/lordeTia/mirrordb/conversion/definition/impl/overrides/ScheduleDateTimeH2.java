/*
 * Gives the schedule date-time column a plain datetime type, ignoring the local-timezone setting.
 */
package com.lordeTia.mirrordb.conversion.definition.impl.overrides;

import com.lordeTia.service.mirror.dialect.dataType.MirrorDataType;

public class ScheduleDateTimeH2 extends AbstractScheduleDateTime {

    @Override
    protected MirrorDataType getMirrorDataType() {
        return MirrorDataType.getDateTime("datetime");
    }
}
