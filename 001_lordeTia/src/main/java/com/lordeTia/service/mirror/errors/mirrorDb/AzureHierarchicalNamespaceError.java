/*
 * Recognizes a failure on an Azure Storage mirror with a hierarchical namespace, but only when the
 * configured mirror database type is AZURE_STORAGE. Within that, it matches either through
 * AbstractError's own check or through a NumberFormatException whose concatenated messages contain
 * "For input string: ". The resulting message takes no arguments.
 */
package com.lordeTia.service.mirror.errors.mirrorDb;

import com.lordeTia.database.DatabaseType;
import com.lordeTia.service.mirror.errors.AbstractError;
import com.lordeTia.service.mirror.errors.ErrorCode;
import com.lordeTia.service.mirror.errors.Errors;
import com.lordeTia.util.lang.ExceptionUtils;

import java.util.Optional;

import org.springframework.context.support.MessageSourceAccessor;

/**
 * Adds hint that Hierarchical namespace for Azure Storage is not supported.
 */
public class AzureHierarchicalNamespaceError extends AbstractError {

	private final Errors.ConfigurationProvider configurationProvider;

	public AzureHierarchicalNamespaceError(MessageSourceAccessor messageSourceAccessor, Errors.ConfigurationProvider configurationProvider) {
		super(ErrorCode.MIRROR_DB_AZURE_HIERARCHICAL_NAMESPACE, messageSourceAccessor);
		this.configurationProvider = configurationProvider;
	}

	@Override
	public boolean isThisError(final Optional<ErrorCode> errorCode, final String rawMessage, final Throwable t) {

		// The type check runs first, so for any other mirror type this returns false even if the
		// error code would match.
		if (configurationProvider.getMirrorDbType() != DatabaseType.AZURE_STORAGE) return false;

		return super.isThisError(errorCode, rawMessage, t) || isThisError(t);

	}

	@Override
	public Object[] getMessageArgs(final String rawMessage, final Exception e) {
		return new Object[]{};
	}

	/**
	 * This static form skips the database type test, and both the exception type and the message
	 * fragment must be found by ExceptionUtils.
	 */
	public static boolean isThisError(Throwable t) {

		return ExceptionUtils.containsExceptionOfType(t, NumberFormatException.class)
				&& ExceptionUtils.getConcatenatedMessages(t).contains("For input string: ");

	}

}
