/*
 * Implements the intermediary-file cleaner with an empty clean(), so calling it has no effect.
 */
package com.lordeTia.mirrordb.cloudstorage.impl;

import com.lordeTia.mirrordb.intermediaryFile.IntermediaryFilesCleaner;

public class CloudStorageCleanerNoop implements IntermediaryFilesCleaner {

	@Override
	public void clean() {
		// do nothing
	}
}
