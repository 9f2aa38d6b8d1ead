/*
 * Serializes work per key range: each range passed to the constructor gets its own monitor object.
 * supply and run execute a task while holding that range's monitor, so tasks on the same range
 * never overlap, while tasks on different ranges can run at once.
 */
package com.lordeTia.service.mirror.replication.impl.mutex;

import com.google.common.collect.Range;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

public class PerRangeMutex {
    private final Map<Range<String>, Object> rangeLocks = new HashMap<>();

    public PerRangeMutex(Collection<Range<String>> ranges) {
        for (Range<String> range : ranges) {
            rangeLocks.put(range, new Object());
        }
    }

    public <T> T supply(
            Range<String> range,
            Supplier<T> supplier
    ) {
        // A range that was not passed to the constructor gets a null lock here, and synchronizing
        // on null throws NullPointerException.
        synchronized (rangeLocks.get(range)) {
            return supplier.get();
        }
    }

    public void run(
            Range<String> range,
            Runnable runnable
    ) {
        supply(range, () -> {
            runnable.run();
            return null;
        });
    }

}
