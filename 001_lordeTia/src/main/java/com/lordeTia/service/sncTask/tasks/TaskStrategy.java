/*
 * Task handler contract: support selects a handler by task name, and execute processes the task.
 */
package com.lordeTia.service.sncTask.tasks;

import com.lordeTia.dto.IntegrationPoolDto;

public interface TaskStrategy {

    void execute(IntegrationPoolDto task);

    boolean support(String taskName);
}
