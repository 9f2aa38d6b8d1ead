/*
 * Gives the schedule date-time column a fixed datetime2 type with argument 6, ignoring the
 * local-timezone setting.
 */
package com.lordeTia.mirrordb.conversion.definition.impl.overrides;

import com.lordeTia.service.mirror.dialect.dataType.MirrorDataType;

public class ScheduleDateTimeFabricWarehouse extends AbstractScheduleDateTime {

    @Override
    protected MirrorDataType getMirrorDataType() {
        return MirrorDataType.getDateTime("datetime2", 6);
    }
}
