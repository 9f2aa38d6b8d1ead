/*
 * Reads two ServiceNow REST result lists with the application's JSON mapper. It checks what each
 * list exposes: the table names, the overrides as a map, and the sys_id to continue after.
 */
package com.lordeTia.dto.snc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lordeTia.service.mirror.SysColumn;
import com.lordeTia.util.jackson.ObjectMapperFactory;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import tools.jackson.databind.json.JsonMapper;

/**
 * The REST client reads these ServiceNow rows page by page, continuing after the sys_id of the last row
 * (LastSysIdAwareHelper); the rows come from the REST API's JSON.
 */
class SysIdPagedRestRowsTest {

    private final JsonMapper mapper = ObjectMapperFactory.getObjectMapper();
    /**
     * One key column, sys_id, whose value in the last row is the continuation point.
     */
    private final List<SysColumn> sysId = List.of(new SysColumn("sys_id"));

    @Test
    void tableNamesAndDictionaryOverridesFromRestJsonGiveTheSysIdToContinueAfter() throws Exception {
        ObjectNameList names = mapper.readValue(
                "{\"result\":[{\"name\":\"task\",\"sys_id\":\"a1\"},{\"name\":\"incident\",\"sys_id\":\"b2\"}]}", ObjectNameList.class);
        DictionaryOverrides overrides = mapper.readValue(
                "{\"result\":[{\"sys_id\":\"c3\",\"name\":\"incident\",\"element\":\"state\"}]}", DictionaryOverrides.class);

        // The names come back sorted, incident before task, although the JSON lists task first.
        assertEquals(List.of("incident", "task"), names.getObjectNames());
        // b2 is the sys_id of the last row in the JSON array.
        assertEquals(List.of("b2"), LastSysIdAwareHelper.getLastSysIdsFromList(names, sysId));
        // Each override maps its table name to its element.
        assertEquals(Map.of("incident", "state"), overrides.asMap());
        assertEquals(List.of("c3"), LastSysIdAwareHelper.getLastSysIdsFromList(overrides, sysId));
    }
}
