/*
 * Runs the queued uploads for every topic in enum order, using one ItemsProcessor per topic. The
 * constructor resolves each topic's processor once through strategy and stores null where none is
 * found, so list positions stay aligned with topics.
 */
package com.lordeTia.service.sncPlugin;

import com.lordeTia.domain.sncPlugin.SncPluginTopic;
import com.lordeTia.service.strategy.Strategy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service("sncPluginCommunicator")
class CommunicatorImpl implements Communicator {
	private static final List<SncPluginTopic> topics = Arrays.asList(SncPluginTopic.values());
	private final List<ItemsProcessor> itemsProcessorsPerTopic = new ArrayList<>(topics.size());

	@Autowired
	public CommunicatorImpl(List<ItemsProcessor> itemsProcessors, Strategy strategy) {
		for (SncPluginTopic topic: topics) {
			itemsProcessorsPerTopic.add(strategy.findNullPermitting(topic, itemsProcessors, ItemsProcessor.class));
		}
	}

	@Transactional(propagation = Propagation.NEVER)
	@Override
	public void sendSynchronizationDefinitionsAndRuns() {
		// Index i pairs each topic with the processor resolved for it at construction, and topics
		// without one are only traced.
		for (int i = 0; i < topics.size(); i++) {
			SncPluginTopic topic = topics.get(i);

			ItemsProcessor processor = itemsProcessorsPerTopic.get(i);

			if (processor != null) {
				processor.process();
			} else {
				LordeTiaMonitor.getLogger().trace("Could not find any ItemsProcessor for '{}' topic!", topic);
			}
		}
	}
}
