/*
 * Empty action result returned when an action yields no data.
 */
package com.lordeTia.service.synchronization.action.impl;

public class ActionResultVoid implements ActionResult {

	public ActionResultVoid() {
	}
	
}
