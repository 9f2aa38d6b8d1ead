/*
 * Handles tasks named exactly "HeartBeat" (case-sensitive) through the base-class reply, which
 * inserts a record describing this server.
 */
package com.lordeTia.service.sncTask.tasks;

import com.lordeTia.dto.IntegrationPoolDto;

import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

@Component
public class HeartBeatTaskStrategy extends AbstractTaskStrategy {

    public static final String HEART_BEAT_TASK_NAME = "HeartBeat";

    @Override
    public void execute(IntegrationPoolDto integrationPoolDto) {
        execute(integrationPoolDto, HEART_BEAT_TASK_NAME);
    }

    @Override
    public boolean support(String taskName) {
        // A null or blank name throws IllegalArgumentException rather than returning false.
        Assert.hasText(taskName, "TaskName have to had text.");

        return HEART_BEAT_TASK_NAME.equals(taskName);
    }
}
