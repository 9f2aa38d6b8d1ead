/*
 * Quartz job that closes expired pooled HTTP connections through the connection manager bean, but
 * only when both the eviction interval and the connection time-to-live properties are positive.
 * The properties accessor and the connection manager are looked up from the Spring application
 * context on each run. Any failure while closing is logged at info level instead of being rethrown
 * as a JobExecutionException.
 */
package com.lordeTia.ws_impl;

import com.lordeTia.system.properties.PropertiesAccessor;
import com.lordeTia.util.QuartzUtils;
import com.lordeTia.ws.httpclient.LordeTiaHttpClientConnectionManager;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Quartz will not start a second run of this job while a previous run is still executing.
 */
@DisallowConcurrentExecution
public class ConnectionPoolEvictionJob implements Job {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {

        var props = QuartzUtils.getApplicationContext(context).getBean(PropertiesAccessor.class);

        // An unset property defaults to 0, so the job does nothing until an interval is
        // configured: 30 proceeds, while 0 or -5 returns here.
        if (props.getIntProperty("serviceNow.httpMessageSender.connection.evictionIntervalSeconds", 0) <= 0) {
            logger.debug("Not closing expired connections. Eviction interval is <= 0s.");
            return;
        }

        // A time-to-live of 0 or less means connections never expire, so there is nothing to
        // close.
        if (props.getIntProperty("serviceNow.httpMessageSender.connection.ttlSeconds", 0) <= 0) {
            logger.debug("Not closing expired connections. Time to live is set to forever.");
            return;
        }

        try {
            logger.debug("Closing expired connections.");
            // The connection manager is fetched only after both checks pass.
            var connManager = QuartzUtils.getApplicationContext(context)
                    .getBean(LordeTiaHttpClientConnectionManager.class);

            connManager.closeExpiredConnections();
            logger.debug("Closed expired connections.");
        } catch (Exception e) {
            logger.info("Failed to close expired connections.", e);
        }
    }
}
