/*
 * Signals a non-empty directory and carries the directory's path in the message.
 */
package com.lordeTia.mirrordb.cloudstorage.impl;

import com.lordeTia.service.LordeTiaException;

public class DirectoryNotEmptyException extends LordeTiaException {

	public DirectoryNotEmptyException(String directory) {
		super("Directory is not empty: " + directory);
	}
}
