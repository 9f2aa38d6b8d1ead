/*
 * Adds per-thread capture: init binds a fresh mock, cleanup drops it.
 */
package com.lordeTia.service.logging;

public interface TaskLoggerCapturing extends TaskLogger {
    TaskLoggerMock init();
    void cleanup();
}
