/*
 * Recognizes a mirror database write that failed because a value was too long, and builds message
 * arguments that point at the column. A match comes from AbstractError's own check, from a
 * java.sql.DataTruncation found by ExceptionUtils, or from the raw message containing one of the
 * vendor texts below. The arguments are the edit-mappings and edit-settings URLs, a column name
 * parsed from the raw message for the configured database type, and a guess computed from record
 * sizes against the configured columns.
 */
package com.lordeTia.service.mirror.errors.mirrorDb;

import com.lordeTia.database.DatabaseType;
import com.lordeTia.mirrordb.MirrorDatabaseException;
import com.lordeTia.mirrordb.dto.ColumnsFromDb;
import com.lordeTia.service.mirror.errors.AbstractError;
import com.lordeTia.service.mirror.errors.ErrorCode;
import com.lordeTia.service.mirror.errors.Errors;
import com.lordeTia.util.lang.ExceptionUtils;
import com.lordeTia.web.synchronization.activity.DynamicValue;

import java.sql.DataTruncation;
import java.util.Optional;

import org.springframework.context.support.MessageSourceAccessor;

/**
 * Tries to find the columns whose values are too long.
 */
public class DataTruncationError extends AbstractError {

	/**
	 * These fragments are matched as substrings whatever the configured database type, so any one
	 * of them is enough.
	 */
	private static final String SQL_SERVER_ERROR_MESSAGE = "String or binary data would be truncated";
	private static final String POSTGRESQL_ERROR_MESSAGE = "ERROR: value too long for type";
	private static final String MYSQL_ERROR_MESSAGE = "Data too long for column";
	private static final String ORACLE_ERROR_MESSAGE_ORA_12899 = "ORA-12899";
	private static final String ORACLE_ERROR_MESSAGE_ORA_01461 = "ORA-01461";
	private static final String H2_ERROR_MESSAGE = "Value too long for column";

	private final Errors.ConfigurationProvider configurationProvider;

	public DataTruncationError(final MessageSourceAccessor messageSourceAccessor, final ErrorCode errorCode, final Errors.ConfigurationProvider configurationProvider) {
		super(errorCode, messageSourceAccessor);
		this.configurationProvider = configurationProvider;
	}

	@Override
	public boolean isThisError(final Optional<ErrorCode> errorCode, final String rawMessage, final Throwable t) {
		// Because && binds tighter than ||, the null check guards only the message tests.
		return super.isThisError(errorCode, rawMessage, t) || ExceptionUtils.findExceptionByType(t, DataTruncation.class) != null
				|| rawMessage != null
				&& (rawMessage.contains(SQL_SERVER_ERROR_MESSAGE) || rawMessage.contains(ORACLE_ERROR_MESSAGE_ORA_12899) || rawMessage.contains(ORACLE_ERROR_MESSAGE_ORA_01461) || rawMessage.contains(MYSQL_ERROR_MESSAGE) || rawMessage.contains(POSTGRESQL_ERROR_MESSAGE) || rawMessage.contains(H2_ERROR_MESSAGE));
	}

	@Override
	public Object[] getMessageArgs(final String rawMessage, final Exception e) {
		final ColumnsFromDb columnFromDb = configurationProvider.getColumnFromDb();
		final MirrorDatabaseException mirrorDbEx = ExceptionUtils.findExceptionByType(e, MirrorDatabaseException.class);

		String problematicColumnsGuess;
		// The guess needs the MirrorDatabaseException, its record sizes and the column metadata;
		// if any one is missing, the fixed text is used instead.
		if (mirrorDbEx != null && mirrorDbEx.getRecordSizes() != null && columnFromDb != null) {
			problematicColumnsGuess = mirrorDbEx.getRecordSizes().getListOfColumnsWithDataTooLarge(columnFromDb);
		} else problematicColumnsGuess = "Did not find any problematic columns.";

		final DatabaseType dbType = configurationProvider.getMirrorDbType();
		// This default stays when the raw message is null or the database type has no parser
		// below, for example POSTGRES.
		String problematicColumn = "DB server did not provide names of problematic columns.";

		if (rawMessage != null) {
			if (((dbType == DatabaseType.MSSQL || dbType == DatabaseType.SYNAPSE || dbType == DatabaseType.FABRIC_WAREHOUSE)) && rawMessage.contains("column ")) {
				// For a message ending "table 'dbo.T', column 'name'. Truncated value: 'abc'.",
				// the first replace drops everything through "', column '". The second drops from
				// the next quote onward, leaving "name".
				problematicColumn = rawMessage.replaceAll(".*', column '", "").replaceAll("'.*", "");
			} else if (dbType == DatabaseType.ORACLE) {
				// For "ORA-12899: value too large for column "S"."T"."C" (actual: 30, maximum:
				// 20)", the result is "S"."T"."C" with a trailing space.
				problematicColumn = rawMessage.replaceAll(".*value too large for column ", "").replaceAll("\\(actual.*", "");
				// A single-line message containing ORA-01461 names no column, so it becomes an
				// empty string.
				problematicColumn = problematicColumn.replaceAll(".*ORA-01461.*", "");
			} else if (dbType == DatabaseType.MYSQL) {
				// For "Data too long for column 'title' at row 1", the result is "title".
				problematicColumn = rawMessage.replaceAll(".*Data too long for column '", "").replaceAll("' at.*", "");
			} else if (dbType == DatabaseType.H2) {
				// For Value too long for column "NAME CHARACTER VARYING(10)", the result is NAME,
				// because everything from the first whitespace is removed.
				problematicColumn = rawMessage.replaceAll(".*Value too long for column \"", "").replaceAll("\\s.*", "");
			}
		}

		// This order fixes the placeholder indices 0 to 3 that the message text uses.
		return new Object[]{DynamicValue.urlOfEditMappings(), DynamicValue.urlOfEditSettings(), problematicColumn, problematicColumnsGuess};
	}

}
