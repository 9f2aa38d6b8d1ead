/*
 * Thread choices listed on the run page; getKey builds each message key from the prefix plus the
 * constant name.
 */
package com.lordeTia.web.synchronization.run_exceptionally;

public enum Thread {
    REGULAR, NEW_THREAD;

    private static final String KEY_PREFIX = "application.synchronization.runExceptionally.thread.";

    public String getName() {
        return name();
    }

    public String getKey() {
        return KEY_PREFIX + name();
    }
}
