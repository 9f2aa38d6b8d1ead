/*
 * Sends a synchronization's definition, mapped by syncMapper, under the SYNCHRONIZATION_DEFINITION
 * topic.
 */
package com.lordeTia.service.sncPlugin;

import com.lordeTia.domain.sncPlugin.SncPluginTopic;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.dozer.SyncMapper;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Sends the definition of the provided synchronization entity to ServiceNow.
 */
@Service("sncPluginSyncDefinitionProcessor")
class ItemProcessorForSyncDefinition extends AbstractItemProcessor<SynchronizationEntity> {
	@Autowired
	private SyncMapper syncMapper;

	@Override
	protected SncPluginTopic getTopic() {
		return SncPluginTopic.SYNCHRONIZATION_DEFINITION;
	}

	@Override
	protected Object getPayload(SynchronizationEntity processedObject) {
		return syncMapper.syncToSyncDefinitionDto(processedObject);
	}

	/**
	 * The entity is itself the synchronization, so the base class looks up the next fire time with
	 * the entity's own id.
	 */
	@Override
	protected Long getSyncId(SynchronizationEntity processedObject) {
		return processedObject.getEntityId();
	}
}
