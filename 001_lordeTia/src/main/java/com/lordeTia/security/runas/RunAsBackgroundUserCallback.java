/*
 * Runs a Runnable as the background scheduler user. The caller's security context comes back even
 * if the Runnable throws.
 */
package com.lordeTia.security.runas;

/**
 * Run some logic with a different context.
 *
 */
public class RunAsBackgroundUserCallback {

    public void run(Runnable runnable) {
        RunAsBackgroundUser runAsBackgroundUser = new RunAsBackgroundUser();
        try {
            // init is inside the try, so finish still runs if init fails partway.
            runAsBackgroundUser.init();
            runnable.run();
        } finally {
            runAsBackgroundUser.finish();
        }
    }
}
