/*
 * Contract for draining one topic's queued entries, with the processor chosen per topic through
 * GenericStrategy.
 */
package com.lordeTia.service.sncPlugin;

import com.lordeTia.service.strategy.GenericStrategy;

/**
 * Processes topics.
 *
 */
interface ItemsProcessor extends GenericStrategy {
	void process();
}
