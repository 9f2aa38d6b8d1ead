package com.lordeTia.service.sncPlugin;

/**
 * Used for sending data to ServiceNow.
 *
 */
interface Communicator {
	/**
	 * Sends both synchronization run logs and definitions to ServiceNow.
	 */
	void sendSynchronizationDefinitionsAndRuns();
}
