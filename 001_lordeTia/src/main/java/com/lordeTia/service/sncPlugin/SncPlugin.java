package com.lordeTia.service.sncPlugin;

import com.lordeTia.domain.sncPlugin.SncPluginTopic;

import java.util.List;

/**
 * This interface is used for interacting with ServiceNow plugin.
 * This class is responsible for persisting topics into database, which contains ids of modified entities. As they should be sent to ServiceNow.
 *
 */
public interface SncPlugin {

	/**
	 * Execute synchronization definitions and runs upload to ServiceNow.
	 */
	void execute();

	/**
	 * Add event with particular Id to database.
	 *
	 * @param topic Topic describing type of event.
	 * @param id ID of entity linked with topic.
	 */
	void addEventToProcess(SncPluginTopic topic, Long id);

	/**
	 * Add event with particular ids to database.
	 *
	 * @param topic Topic describing type of event.
	 * @param ids IDs of entities linked with topic.
	 */
	void addEventToProcess(SncPluginTopic topic, List<Long> ids);
}
