package com.lordeTia.service.mirror.errors;

import com.lordeTia.database.DatabaseType;
import com.lordeTia.mirrordb.dto.ColumnsFromDb;
import com.lordeTia.service.mirror.tasks.deletingStrategies.DeleteType;

import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Finds known errors for exceptions and provides them by their code.
 */
public interface Errors {

	/**
	 * Empty when no known error matches the exception.
	 */
	Optional<Error> findError(Throwable exception);

	/**
	 * @return All errors currently implemented
	 */
	Map<ErrorCode, Error> getErrorsByCode();

	/**
	 * Job context for errors. DefaultConfigurationProvider returns null for delete strategy and
	 * phase name when these are unavailable.
	 */
	interface ConfigurationProvider {

		DatabaseType getMirrorDbType();

		ColumnsFromDb getColumnFromDb();

		Set<String> getColumnsMissingInServiceNowResponse();

        DeleteType getDeleteStrategy();

        String getCurrentPhaseName();
	}

}
