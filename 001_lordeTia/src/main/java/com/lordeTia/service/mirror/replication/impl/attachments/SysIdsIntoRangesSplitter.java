/*
 * Distributes a queue of sys_ids over a list of sys_id ranges, writing one queue per range into a
 * caller-supplied map.
 */
package com.lordeTia.service.mirror.replication.impl.attachments;

import com.google.common.collect.Range;
import com.lordeTia.service.logging.TaskLogger;
import com.lordeTia.service.mirror.replication.impl.split.SysIdRangeSplitter;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import org.springframework.stereotype.Component;

@Component
public class SysIdsIntoRangesSplitter {

    private final TaskLogger taskLogger;

    public SysIdsIntoRangesSplitter(TaskLogger taskLogger) {
        this.taskLogger = taskLogger;
    }

    public void split(Queue<String> sysIds, Map<Range<String>, Queue<String>> perRangeSysIds, List<Range<String>> ranges) {
        // A null queue leaves the map untouched.
        if (sysIds == null) {
            return;
        }

        // With only the single full range, the same queue instance is stored as-is, without
        // copying or logging.
        if (ranges.size() == 1 && SysIdRangeSplitter.SINGLE_RANGE.equals(ranges.getFirst())) {
            perRangeSysIds.put(ranges.getFirst(), sysIds);
            return;
        }

        taskLogger.log("Splitting all (%,d) keys from a table to mirror cache into ranges.", sysIds.size(), getClass());

        // Each range gets a fresh empty list, which replaces any entry already stored for that
        // range.
        for (Range<String> range : ranges) {
            perRangeSysIds.put(range, new LinkedList<>());
        }

        // Each sys_id goes to the first range in list order that contains it. A sys_id outside
        // every range is dropped.
        sysIds.forEach(sysId -> {
            for (Range<String> range : ranges) {
                if (range.contains(sysId)) {
                    perRangeSysIds.get(range).add(sysId);
                    break;
                }
            }
        });

        taskLogger.log("Splitting finished.", getClass());
    }
}
