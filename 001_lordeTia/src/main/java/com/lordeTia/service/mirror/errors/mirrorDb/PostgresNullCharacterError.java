/*
 * Recognizes PostgreSQL rejecting a 0x00 character in text, but only when the configured mirror
 * database is POSTGRES. It matches through AbstractError's own check or through a PSQLException
 * whose concatenated messages contain the UTF8 0x00 text. The message argument is a list of
 * table-dot-column names taken from a PostgresDoesNotSupportNullCharacter, if one is found.
 */
package com.lordeTia.service.mirror.errors.mirrorDb;

import com.lordeTia.database.DatabaseType;
import com.lordeTia.database.exception.PostgresDoesNotSupportNullCharacter;
import com.lordeTia.service.mirror.errors.AbstractError;
import com.lordeTia.service.mirror.errors.ErrorCode;
import com.lordeTia.service.mirror.errors.Errors;
import com.lordeTia.util.lang.ExceptionUtils;
import com.lordeTia.web.synchronization.activity.DynamicValue;

import java.util.List;
import java.util.Optional;

import org.postgresql.util.PSQLException;
import org.springframework.context.support.MessageSourceAccessor;

public class PostgresNullCharacterError extends AbstractError {

	private final Errors.ConfigurationProvider configurationProvider;

	public PostgresNullCharacterError(MessageSourceAccessor messageSourceAccessor, Errors.ConfigurationProvider configurationProvider) {
		super(ErrorCode.MIRROR_DB_POSTGRES_NULL_CHARACTER, messageSourceAccessor);
		this.configurationProvider = configurationProvider;
	}

	@Override
	public boolean isThisError(final Optional<ErrorCode> errorCode, final String rawMessage, final Throwable t) {

		// Any other mirror type returns false before the throwable is inspected.
		if (configurationProvider.getMirrorDbType() != DatabaseType.POSTGRES) return false;

		return super.isThisError(errorCode, rawMessage, t) || isThisError(t);

	}

	@Override
	public Object[] getMessageArgs(final String rawMessage, final Exception e) {

		PostgresDoesNotSupportNullCharacter postgresEx = ExceptionUtils.findExceptionByType(e, PostgresDoesNotSupportNullCharacter.class);
		// Without that exception the list is empty, and DynamicValue still receives a list rather
		// than null.
		List<String> columns = postgresEx != null ? postgresEx.getColumnNames() : List.of();

		return new Object[]{DynamicValue.dbTableDotColumnNames(columns)};
	}


	/**
	 * This static check skips the database type test, and both the PSQLException and the exact
	 * fragment are required.
	 */
	public static boolean isThisError(Throwable t) {

		return ExceptionUtils.containsExceptionOfType(t, PSQLException.class)
				&& ExceptionUtils.getConcatenatedMessages(t).contains("invalid byte sequence for encoding \"UTF8\": 0x00");

	}

}
