/*
 * Contract for sending a single entity and for telling which topic it handles.
 */
package com.lordeTia.service.sncPlugin;

import com.lordeTia.domain.CommonEntity;
import com.lordeTia.domain.sncPlugin.SncPluginTopic;

/**
 * Sends an object to ServiceNow.
 *
 */
interface ItemProcessor<T extends CommonEntity> {
	void process(T processedObject);

	boolean supports(SncPluginTopic topic);
}
