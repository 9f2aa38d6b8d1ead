/*
 * Contract for one pass over pending integration-pool tasks; SncTaskJob obtains it as a bean and
 * calls executeTasks.
 */
package com.lordeTia.service.sncTask;

public interface SncTaskExecutor {

    void executeTasks();
}
