package com.lordeTia.service.mirror.replication.async;

import java.util.concurrent.Executor;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.Role;
import org.springframework.stereotype.Component;

/**
 * The delegating executor. See {@link DelegatingExecutor}.
 * Until another executor is registered, tasks run in the calling thread.
 */
@Component("delegatingTaskExecutor")
@Role(BeanDefinition.ROLE_INFRASTRUCTURE)
public class DelegatingExecutorImpl implements DelegatingExecutor {

    private Executor executor = Runnable::run;

    @Override
    public void execute(Runnable command) {
        // Forwards to the executor registered last. Registering null makes every later call throw
        // NullPointerException.
        executor.execute(command);
    }

    @Override
    public void register(Executor executor) {
        this.executor = executor;
    }

}
