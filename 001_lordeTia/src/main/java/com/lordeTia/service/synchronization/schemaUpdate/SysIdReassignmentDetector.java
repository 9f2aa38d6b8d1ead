/*
 * Static helper that maps each stored column whose sys_id is absent from the live columns to the
 * sys_id of the live column with the same name.
 */
package com.lordeTia.service.synchronization.schemaUpdate;

import com.lordeTia.domain.snow.SnowColumnEntity;
import com.lordeTia.domain.snow.SnowColumnEntityList;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class SysIdReassignmentDetector
{
    private SysIdReassignmentDetector() {}

    public static Map<String, String> detectReassignments(
            SnowColumnEntityList storedColumns,
            SnowColumnEntityList liveColumns) {

        Set<String> liveSysIds = liveColumns.getSysIdsAsSet();

        // Old sys_id -> new sys_id, in the order of the stored columns
        Map<String, String> result = new LinkedHashMap<>();

        for (SnowColumnEntity stored : storedColumns) {
            if (liveSysIds.contains(stored.getSysId())) {
                continue; // still alive
            }

            // Example: stored column x has sys_id A, live column x has B and A is gone, so A maps
            // to B. A stored column with no live namesake adds nothing.
            SnowColumnEntity live = liveColumns.findByName(stored.getName());
            if (live != null) {
                result.put(stored.getSysId(), live.getSysId());
            }
        }

        return result;
    }
}
