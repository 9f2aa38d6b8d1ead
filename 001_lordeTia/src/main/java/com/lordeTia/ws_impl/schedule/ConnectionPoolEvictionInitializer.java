/*
 * At startup, schedules the connection pool eviction job on the async-process Quartz scheduler to
 * repeat every configured number of seconds, without end. An interval of zero or less disables
 * scheduling, and 0 is also the default when the property is missing. Any existing job with the
 * same key is deleted first, so the job is scheduled again under the new trigger rather than
 * clashing with an earlier registration.
 */
package com.lordeTia.ws_impl.schedule;

import com.lordeTia.quartz.scheduler.EnhancedQuartzScheduler;
import com.lordeTia.service.LordeTiaException;
import com.lordeTia.system.init.Initializer;
import com.lordeTia.system.properties.PropertiesAccessor;

import org.quartz.JobDetail;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class ConnectionPoolEvictionInitializer implements Initializer {

	private static final Logger logger = LoggerFactory.getLogger(ConnectionPoolEvictionInitializer.class);

	@Autowired
	@Qualifier("AsyncProcessLordeTiaScheduler")
	private EnhancedQuartzScheduler scheduler;
	
	@Autowired
	private JobDetail connectionPoolEvictionJobDetail;

	@Autowired
	private PropertiesAccessor propertiesAccessor;

	@Override
	public void init() {
		logger.info("SchedulingConnectionPoolEvictionJob.");
		Integer interval = propertiesAccessor.getProperty("serviceNow.httpMessageSender.connection.evictionIntervalSeconds", Integer.class, 0);

		logger.info("SchedulingConnectionPoolEvictionJob interval: {}s.", interval);

		if (interval <= 0) {
			logger.info("Not scheduling SchedulingConnectionPoolEvictionJob because interval is {}s.", interval);
			return;
		}

		TriggerBuilder<Trigger> triggerBuilder = TriggerBuilder.newTrigger();
		triggerBuilder.withIdentity("ConnectionPoolEvictionJobTrigger");
		// With no start time set, the trigger fires when scheduled; an interval of 30 then repeats
		// it every 30 seconds indefinitely.
		triggerBuilder.withSchedule(SimpleScheduleBuilder.repeatSecondlyForever(interval));

		try {
			//Delete old job before scheduling it again
			scheduler.deleteJobSafely(connectionPoolEvictionJobDetail.getKey());
			scheduler.scheduleJob(connectionPoolEvictionJobDetail, triggerBuilder.build());
			logger.info("SchedulingConnectionPoolEvictionJob scheduled.");
		} catch (Exception e) {
			// A failure in either the delete or the scheduling ends init with this exception.
			throw new LordeTiaException("Failed to schedule SchedulingConnectionPoolEvictionJob.", e);
		}

	}

}
