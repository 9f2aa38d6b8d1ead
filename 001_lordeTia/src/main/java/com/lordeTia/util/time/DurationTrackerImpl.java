/*
 * Times a task with the injected nanosecond clock and adds the elapsed whole milliseconds to the
 * caller's Duration, even when the task throws.
 */
package com.lordeTia.util.time;

import com.lordeTia.util.SystemTime;

import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DurationTrackerImpl implements DurationTracker {

    private final SystemTime systemTime;

    @Autowired
    public DurationTrackerImpl(SystemTime systemTime) {
        this.systemTime = systemTime;
    }

    @Override
    public void trackDuration(Runnable runnable, Duration duration) {
        long start = 0;

        try {
            start = systemTime.getNanos();
            runnable.run();
        } finally {
            // The conversion truncates toward zero, so 1,999,999 ns adds 1 ms.
            duration.addMillis(TimeUnit.NANOSECONDS.toMillis(systemTime.getNanos() - start));
        }
    }
}
