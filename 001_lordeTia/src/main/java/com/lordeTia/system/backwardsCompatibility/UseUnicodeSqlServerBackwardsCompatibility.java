/*
 * Makes the "mirror.mssql.useUnicode" property match the useUnicode flag found in the SQL Server
 * jTDS JDBC URL parameters. ensure loads the URL parameter property and parses it with
 * SqlServerJtdsJdbcParams. It then reads the useUnicode property and writes the parsed flag when
 * the two differ. Finally it records its own finished key. If either property is missing, it logs
 * a warning and returns early, so the finished key is not written on that path.
 */
package com.lordeTia.system.backwardsCompatibility;

import com.lordeTia.database.jdbc.driver.jtds.SqlServerJtdsJdbcParams;
import com.lordeTia.domain.config.ConfigEntity;
import com.lordeTia.service.config.ConfigService;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class UseUnicodeSqlServerBackwardsCompatibility implements BackwardsCompatibility {

	private final Logger logger = LoggerFactory.getLogger(getClass());

	public static final String IS_FINISHED_PROPERTY_KEY = "lordeTia.backwardCompatibility.useUnicode.finished";

	private final ConfigService configService;

	@Autowired
	public UseUnicodeSqlServerBackwardsCompatibility(ConfigService configService) {
		this.configService = configService;
	}

	@Override
	@Transactional
	public void ensure() {
		logger.info("Started.");

		ConfigEntity config = configService.findPropertyByKey("mirror.mssql.jdbc.url.param");
		if (config == null) {
			logger.warn("Failed to find property '{}'", "mirror.mssql.jdbc.url.param");
			return;
		}
		// The raw parameter string is parsed once here, and the same parsed object is used for
		// logging, the comparison and the value written.
		SqlServerJtdsJdbcParams sqlServerJtdsJdbcParams = new SqlServerJtdsJdbcParams(config.getValue());
		logger.info("Unicode enabled in '{}': {}", "mirror.mssql.jdbc.url.param",
				sqlServerJtdsJdbcParams.useUnicodeEnabled());

		ConfigEntity useUnicodeConfig = configService.findPropertyByKey("mirror.mssql.useUnicode");
		if (useUnicodeConfig == null) {
			logger.warn("Could not find a property: {}", "mirror.mssql.useUnicode");
			return;
		}

		// Objects.equals compares the two booleans, which may be boxed. Example: URL params with
		// useUnicode enabled and a property value of false give "true" to be written.
		if (!Objects.equals(sqlServerJtdsJdbcParams.useUnicodeEnabled(), useUnicodeConfig.getBooleanValue())) {
			String valueToSet = Boolean.toString(sqlServerJtdsJdbcParams.useUnicodeEnabled());
			logger.info("Setting '{}' to '{}'", "mirror.mssql.useUnicode", valueToSet);
			configService.createOrUpdateProperty("mirror.mssql.useUnicode", valueToSet);
		} else {
			logger.info("Not setting '{}'. Its value is '{}'", "mirror.mssql.useUnicode",
					useUnicodeConfig.getBooleanValue());
		}

		// This is reached after either the update branch or the no-change branch, so the key is
		// set whenever both properties were found.
		configService.createOrUpdateProperty(IS_FINISHED_PROPERTY_KEY, Boolean.TRUE.toString());
		logger.info("Finished.");
	}

	@Override
	public String getIsFinishedPropertyKey() {
		return IS_FINISHED_PROPERTY_KEY;
	}

	@Override
	public BackwardsCompatibilityExecutionPoint getExecutionPoint() {
		return BackwardsCompatibilityExecutionPoint.AFTER_PROPERTIES_LOADED;
	}
}
