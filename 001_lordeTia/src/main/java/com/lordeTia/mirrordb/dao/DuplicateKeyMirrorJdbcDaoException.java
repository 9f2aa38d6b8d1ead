/*
 * A subtype of MirrorJdbcDaoException with no state of its own; its four constructors pass a
 * message, a cause or a resolvable message context straight to the parent, so callers can catch
 * this case on its own.
 */
package com.lordeTia.mirrordb.dao;

import com.lordeTia.service.ResolvableMessageContext;

public class DuplicateKeyMirrorJdbcDaoException extends MirrorJdbcDaoException {

    public DuplicateKeyMirrorJdbcDaoException() {
        super();
    }

    public DuplicateKeyMirrorJdbcDaoException(String message, Throwable cause) {
        super(message, cause);
    }

    public DuplicateKeyMirrorJdbcDaoException(String message) {
        super(message);
    }

    public DuplicateKeyMirrorJdbcDaoException(ResolvableMessageContext resolvableMessageContext) {
        super(resolvableMessageContext);
    }

}
