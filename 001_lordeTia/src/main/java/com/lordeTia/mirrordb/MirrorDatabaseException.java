/*
 * Exception for mirror database failures that carries an optional RecordSizesList beside the
 * message and cause; the two-argument constructor leaves it null, so getRecordSizes callers must
 * handle null.
 */
package com.lordeTia.mirrordb;

import com.lordeTia.dto.snc.RecordSizesList;
import com.lordeTia.service.LordeTiaException;

public class MirrorDatabaseException extends LordeTiaException {
    private final RecordSizesList recordSizes;

    public MirrorDatabaseException(String message, Throwable cause) {
        this(message, cause, null);
    }

    public MirrorDatabaseException(String message, Throwable cause, RecordSizesList recordSizes) {
        super(message, cause);
        this.recordSizes = recordSizes;
    }

    public RecordSizesList getRecordSizes() {
        return recordSizes;
    }
}
