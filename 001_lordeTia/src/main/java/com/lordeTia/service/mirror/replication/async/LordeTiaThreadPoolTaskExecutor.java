/*
 * An async task executor that can also add and remove prioritised subqueues keyed by Long ids.
 */
package com.lordeTia.service.mirror.replication.async;

import org.springframework.core.task.AsyncTaskExecutor;

/**
 * Defines dispatcher behaviour.
 */
public interface LordeTiaThreadPoolTaskExecutor extends AsyncTaskExecutor {

    void addSubQueue(Long key, int priority);

    void removeSubQueue(Long key);

}
