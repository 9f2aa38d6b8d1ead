/*
 * The exception type for mirror database access failures, extending LordeTiaException. Its four
 * constructors forward a message, a cause or a resolvable message context unchanged, and
 * MirrorJdbcMetadataReader wraps metadata read failures in it.
 */
package com.lordeTia.mirrordb.dao;

import com.lordeTia.service.ResolvableMessageContext;
import com.lordeTia.service.LordeTiaException;

public class MirrorJdbcDaoException extends LordeTiaException {

    public MirrorJdbcDaoException() {
        super();
    }

    public MirrorJdbcDaoException(String message, Throwable cause) {
        super(message, cause);
    }

    public MirrorJdbcDaoException(String message) {
        super(message);
    }

    public MirrorJdbcDaoException(ResolvableMessageContext resolvableMessageContext) {
        super(resolvableMessageContext);
    }

}
