/*
 * Keeps the current thread's MirrorLogger in a ThreadLocal. get never returns null: with nothing
 * bound, it returns a shared logger that discards every message and reports zero lines.
 */
package com.lordeTia.service.mirror.logger;

public final class MirrorLoggerHolder {

    private static final ThreadLocal<MirrorLogger> mirrorLogger = new ThreadLocal<>();

    private static final MirrorLogger nullMirrorLogger = new MirrorLogger() {
        @Override
        public void log(String message, MessageType type) {
        }

        @Override
        public int getLinesLogged() {
            return 0;
        }
    };

    private MirrorLoggerHolder() {
    }

    public static void set(MirrorLogger logger) {
        mirrorLogger.set(logger);
    }

    public static MirrorLogger get() {
        if (mirrorLogger.get() == null) {
            return nullMirrorLogger;
        } else {
            return mirrorLogger.get();
        }
    }

    /**
     * Clearing the slot after use stops a pooled thread from carrying this logger into unrelated
     * later work.
     */
    public static void remove() {
        mirrorLogger.remove();
    }

}
