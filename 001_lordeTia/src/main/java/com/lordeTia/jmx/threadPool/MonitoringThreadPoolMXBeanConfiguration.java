/*
 * Spring configuration that wraps the injected task executor in a JMX view named Worker, so its
 * pool counters can be read from a JMX console.
 */
package com.lordeTia.jmx.threadPool;

import com.lordeTia.service.mirror.replication.async.MonitoringThreadPoolTaskExecutor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class MonitoringThreadPoolMXBeanConfiguration {

    /**
     * The view reads this executor live on every attribute read.
     */
    @Autowired
    private MonitoringThreadPoolTaskExecutor taskExecutor;

    @Bean
    public MonitoringThreadPoolMXBean workerThreadPoolMxBean() {
        // "Worker" becomes the name key, giving "LordeTia:name=Worker,type=threadPool".
        return new MonitoringThreadPoolMXBeanImpl(taskExecutor, "Worker");
    }
}
