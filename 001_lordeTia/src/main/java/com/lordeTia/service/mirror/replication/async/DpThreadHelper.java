package com.lordeTia.service.mirror.replication.async;

import com.lordeTia.service.mirror.replication.async.futures.FutureManager;

/**
 * Helper for dp thread.
 */
public interface DpThreadHelper {

    /**
     * Runs the callback in a data processing thread, directly when already in one, otherwise in a new one.
     */
    void joinOrRunInNew(FutureManager futureManager, Runnable forkRun, Messages messages);

    /**
     * Log texts for a spawned run: before and after surround the wait, and error becomes the
     * message of the thrown exception.
     */
    class Messages {
        private final String before;
        private final String after;
        private final String error;

        public Messages(String before, String after, String error) {
            this.before = before;
            this.after = after;
            this.error = error;
        }

        public String getBefore() {
            return before;
        }

        public String getAfter() {
            return after;
        }

        public String getError() {
            return error;
        }
    }

}
