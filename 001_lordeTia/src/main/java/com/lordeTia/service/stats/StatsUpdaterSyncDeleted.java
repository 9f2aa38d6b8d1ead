/*
 * Listens for synchronization deletion and removes the stats counts that reference the deleted
 * sync's entity id.
 */
package com.lordeTia.service.stats;

import com.lordeTia.system.events.SynchronizationDeletedEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Component;

@Component
public class StatsUpdaterSyncDeleted implements ApplicationListener<SynchronizationDeletedEvent>
{
	private static final Logger logger = LoggerFactory.getLogger(StatsUpdaterSyncDeleted.class);

	@Autowired
	private StatsUpdater statsUpdater;

	@Override
	public void onApplicationEvent(SynchronizationDeletedEvent event)
	{
		try
		{
			statsUpdater.deleteCountsByReferenceId(event.getJobData().getSync().getEntityId());
		}
		catch (Exception e)
		{
			// The exception is logged and not rethrown, so a stats failure does not propagate back
			// to whoever published the deletion event.
			logger.warn("Failed to update statistics.", e);
		}
	}
}
