/*
 * Handles tasks named exactly "DiscoverServer" (case-sensitive) by delegating to the base-class
 * reply. The reply inserts a server-description record linked to the task.
 */
package com.lordeTia.service.sncTask.tasks;

import com.lordeTia.dto.IntegrationPoolDto;

import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

@Component
public class DiscoverServerTaskStrategy extends AbstractTaskStrategy {

    public static final String DISCOVER_SERVER_TASK_NAME = "DiscoverServer";

    @Override
    public void execute(IntegrationPoolDto integrationPoolDto) {
        execute(integrationPoolDto, DISCOVER_SERVER_TASK_NAME);
    }

    @Override
    public boolean support(String taskName) {
        // A null, empty or whitespace-only name throws IllegalArgumentException instead of
        // returning false.
        Assert.hasText(taskName, "TaskName have to had text.");

        return DISCOVER_SERVER_TASK_NAME.equals(taskName);
    }
}
