/*
 * Runs the operation directly on the calling thread, with no extra handling.
 */
package com.lordeTia.mirrordb;

public class OperationWrapper {
    public void run(Runnable operation) {
        operation.run();
    }
}
