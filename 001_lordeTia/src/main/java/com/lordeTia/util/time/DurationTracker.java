/*
 * Contract for timing a task and adding its elapsed milliseconds to a mutable Duration accumulator
 * shared across calls.
 */
package com.lordeTia.util.time;

public interface DurationTracker {

    void trackDuration(Runnable runnable, Duration duration);

    class Duration {
        private long durationInMillis;

        public void addMillis(long durationInMillis) {
            this.durationInMillis += durationInMillis;
        }

        public long toMillis() {
            return durationInMillis;
        }
    }

}
