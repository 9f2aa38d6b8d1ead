/*
 * Marker type for action results; it declares no methods.
 */
package com.lordeTia.service.synchronization.action.impl;

public interface ActionResult {

	
}
