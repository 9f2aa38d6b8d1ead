/*
 * Acts as the catch-all for mirror database failures. It matches when ExceptionUtils finds a
 * MirrorDatabaseException that carries either no error code or exactly MIRROR_DB_ERROR. It reports
 * the raw message together with the database settings URL.
 */
package com.lordeTia.service.mirror.errors.mirrorDb;

import com.lordeTia.mirrordb.MirrorDatabaseException;
import com.lordeTia.service.mirror.errors.AbstractError;
import com.lordeTia.service.mirror.errors.ErrorCode;
import com.lordeTia.util.lang.ExceptionUtils;
import com.lordeTia.web.synchronization.activity.DynamicValue;

import java.util.Optional;

import org.springframework.context.support.MessageSourceAccessor;

/**
 * Generic error for mirror database error.
 */
public class GenericMirrorDbError extends AbstractError {

	public GenericMirrorDbError(final MessageSourceAccessor messageSourceAccessor) {
		super(ErrorCode.MIRROR_DB_ERROR, messageSourceAccessor);
	}

	@Override
	public boolean isThisError(final Optional<ErrorCode> errorCode, final String rawMessage, final Throwable t) {
		final MirrorDatabaseException exception = ExceptionUtils.findExceptionByType(t, MirrorDatabaseException.class);
		// Both the errorCode parameter and AbstractError's own check are ignored here, and an
		// exception tagged with any other code does not match.
		return exception != null && (exception.getErrorCode().isEmpty() || exception.getErrorCode().get() == ErrorCode.MIRROR_DB_ERROR);
	}

	@Override
	public Object[] getMessageArgs(final String rawMessage, final Exception e) {
		return new Object[] {rawMessage, DynamicValue.urlOfDatabaseSettings()};
	}

}
