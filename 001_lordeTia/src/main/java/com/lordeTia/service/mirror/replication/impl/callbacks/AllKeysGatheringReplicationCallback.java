/*
 * Collects, per key range, every sys_id seen while keys are loaded. init must run first: it
 * creates one concurrent sorted set per range. afterKeysLoaded then parses each loaded key as
 * SysId128 and adds it to every range that contains it.
 */
package com.lordeTia.service.mirror.replication.impl.callbacks;

import com.google.common.collect.Range;
import com.lordeTia.dto.snc.Keys;
import com.lordeTia.service.mirror.replication.ReplicationContext;
import com.lordeTia.service.mirror.replication.impl.callbacks.sys_id.SysId128;

import java.util.List;
import java.util.Map;
import java.util.SequencedSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;

public class AllKeysGatheringReplicationCallback<C extends ReplicationContext> extends NoopReplicationCallback<C> {
    private Map<Range<String>, SequencedSet<SysId128>> keysByRange;
    private boolean initialized = false;

    public void init(List<Range<String>> ranges) {
        var newMap = new ConcurrentHashMap<Range<String>, SequencedSet<SysId128>>();
        ranges.forEach(range -> newMap.put(range, new ConcurrentSkipListSet<>()));
        keysByRange = newMap;
        initialized = true;
    }

    @Override
    public void afterKeysLoaded(Range<String> range, Keys keys, int batchNumber, C ctx) {
        keys.forEach(key -> {
            // The batch's own range is not used; each key is tested against all ranges, so with
            // overlapping ranges it lands in several sets.
            for (Range<String> targetRange : keysByRange.keySet()) {
                if (targetRange.contains(key.sysId())) {
                    keysByRange.get(targetRange).add(SysId128.parse(key.sysId()));
                }
            }
        });
    }

    /**
     * Returns the live map rather than a copy, so later key loads still change what the caller
     * holds.
     */
    public Map<Range<String>, SequencedSet<SysId128>> getAllKeysByRange() {
        return this.keysByRange;
    }

    public boolean isInitialized() {
        return initialized;
    }
}
