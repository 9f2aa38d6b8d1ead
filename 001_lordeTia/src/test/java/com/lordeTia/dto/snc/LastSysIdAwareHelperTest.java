package com.lordeTia.dto.snc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lordeTia.dto.snc.rotation.RotationSchedule;
import com.lordeTia.service.mirror.SysColumn;

import java.util.List;

import org.junit.jupiter.api.Test;

class LastSysIdAwareHelperTest {

    /** Metadata tables are read page by page after the last row's sys_id (RestTableAccess, callUsingSysIdPaging). */
    @Test
    void metadataRowsGiveTheSysIdTheNextPageStartsAfter() {
        SncDataType dataType = new SncDataType();
        dataType.setSysId("a1");
        DictionaryOverride override = new DictionaryOverride();
        override.setSysId("b2");
        ObjectName objectName = new ObjectName();
        objectName.setSysId("c3");
        RotationSchedule schedule = new RotationSchedule();
        schedule.setSysId("d4");
        List<SysColumn> sysId = List.of(new SysColumn("sys_id"));

        assertEquals(List.of("a1"), LastSysIdAwareHelper.getLastSysIdsFromList(List.of(new SncDataType(), dataType), sysId));
        assertEquals(List.of("b2"), LastSysIdAwareHelper.getLastSysIdsFromList(List.of(override), sysId));
        assertEquals(List.of("c3"), LastSysIdAwareHelper.getLastSysIdsFromList(List.of(objectName), sysId));
        assertEquals(List.of("d4"), LastSysIdAwareHelper.getLastSysIdsFromList(List.of(schedule), sysId));
    }
}
