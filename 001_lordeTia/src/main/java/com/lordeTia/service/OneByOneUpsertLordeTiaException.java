/*
 * Mirror database exception that keeps a second throwable, batchException, alongside the cause and
 * record sizes handed to MirrorDatabaseException; getBatchException returns it unchanged.
 */
package com.lordeTia.service;

import com.lordeTia.dto.snc.RecordSizesList;
import com.lordeTia.mirrordb.MirrorDatabaseException;

public class OneByOneUpsertLordeTiaException extends MirrorDatabaseException {

	private final Throwable batchException;

	public OneByOneUpsertLordeTiaException(String message, Throwable cause, Throwable batchException, RecordSizesList recordSizes) {
		super(message, cause, recordSizes);
		this.batchException = batchException;
	}

	public Throwable getBatchException() {
		return batchException;
	}
}
