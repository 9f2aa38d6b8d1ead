/*
 * Declares a single check() hook whose meaning is left to implementations.
 */
package com.lordeTia.mirrordb.cloudstorage.impl;

public interface InterruptionChecker { 
	
	void check();
	
}
