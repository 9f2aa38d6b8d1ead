/*
 * Implements check() as an empty method, so calling it never throws.
 */
package com.lordeTia.mirrordb.cloudstorage.impl;

public class InterruptionCheckerNoop implements InterruptionChecker {

	@Override
	public void check() {
		// do nothing
	}

}
