/*
 * Reports ServiceNow response columns that were absent, reading the set from the shared
 * configuration provider at message time. It passes "warnings" as the extra constructor argument
 * to AbstractError, and matching is inherited.
 */
package com.lordeTia.service.mirror.errors.serviceNow;

import com.lordeTia.service.mirror.errors.AbstractError;
import com.lordeTia.service.mirror.errors.ErrorCode;
import com.lordeTia.service.mirror.errors.Errors;
import com.lordeTia.util.StringUtilsExtension;

import java.util.Set;

import org.springframework.context.support.MessageSourceAccessor;

/**
 * Just warning that some columns are missing in ServiceNow response.
 */
public class ServiceNowMissingColumnsWarning extends AbstractError {

	private final Errors.ConfigurationProvider configurationProvider;

	public ServiceNowMissingColumnsWarning(final MessageSourceAccessor messageSourceAccessor, final Errors.ConfigurationProvider configurationProvider) {
		super(ErrorCode.SERVICE_NOW_MISSING_COLUMNS, "warnings", messageSourceAccessor);
		this.configurationProvider = configurationProvider;
	}

	@Override
	public Object[] getMessageArgs(final String rawMessage, final Exception e) {
		final Set<String> missingColumns = configurationProvider.getColumnsMissingInServiceNowResponse();
		// For example, {"a","b"} becomes "a, b", in the set's iteration order, while a null or
		// empty set becomes "-".
		return new Object[]{missingColumns != null && !missingColumns.isEmpty() ? StringUtilsExtension.join(missingColumns, ", ") : "-"};
	}

}
