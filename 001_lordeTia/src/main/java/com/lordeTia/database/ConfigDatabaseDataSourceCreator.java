/*
 * Builds the pooled c3p0 DataSource for the configuration database from config.* properties and
 * driver-specific dbDriver.<driver>.* properties. The JDBC URL is split into base and parameters,
 * adjusted by DatabaseJdbcHelper, and then passed through JdbcUrlParamsSslCustomizer. Credentials,
 * an optional test query, driver timeout properties and free-form c3p0 settings are applied next,
 * in that order. Because the free-form settings come last, they can override anything set before
 * them. The AWS wrapper driver is registered before the bean is returned.
 */
package com.lordeTia.database;

import com.mchange.v2.c3p0.ComboPooledDataSource;
import com.mchange.v2.c3p0.impl.DefaultConnectionTester;
import com.lordeTia.database.c3p0.DataSourceLogger;
import com.lordeTia.database.jdbc.DatabaseJdbcHelper;
import com.lordeTia.database.jdbc.JdbcUrlParamsSslCustomizer;
import com.lordeTia.database.jdbc.driver.aws_wrapper.AwsWrapper;
import com.lordeTia.database.util.TimeoutConfigurationUtils;
import com.lordeTia.security.PasswordEncryptor;
import com.lordeTia.system.properties.PropertiesAccessor;

import java.util.List;
import java.util.Optional;
import java.util.Properties;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanWrapperImpl;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class ConfigDatabaseDataSourceCreator {
	private final Logger logger = LoggerFactory.getLogger(getClass());
	private final PropertiesAccessor propertiesAccessor;
	private final PasswordEncryptor passwordEncryptor;

	public ConfigDatabaseDataSourceCreator(PropertiesAccessor propertiesAccessor,
			PasswordEncryptor passwordEncryptor) {
		this.propertiesAccessor = propertiesAccessor;
		this.passwordEncryptor = passwordEncryptor;
	}

	/**
	 * Creates LordeTia config database dataSource based on config.* properties
	 */
	@Bean
	public DataSource dataSource(@Qualifier("configDbDriver") DatabaseDriver configDbDriver) throws Exception {
		String configDbType = propertiesAccessor.getRequiredProperty("config.db.type");
		logger.info("Creating a data source for config database. Database engine: {} (driver: {})", configDbType, configDbDriver.getDriverInfo());

		String jdbcUrl = propertiesAccessor.getRequiredProperty("config.jdbc.url");
		String user = propertiesAccessor.getRequiredProperty("config.jdbc.username");
		Optional<Encryption> encryption = propertiesAccessor.getOptionalProperty("config.jdbc.encryption", Encryption.class);
		String configJdbcSchema = propertiesAccessor.getProperty("config.jdbc.schema", "");
		// Integer.valueOf rejects non-numeric values: a timeout written as "30s" throws
		// NumberFormatException.
		Integer connectTimeout = Integer.valueOf(propertiesAccessor.getRequiredProperty("config.jdbc.connectTimeout"));
		Integer socketTimeout = Integer.valueOf(propertiesAccessor.getRequiredProperty("config.jdbc.socketTimeout"));
		Integer queryTimeout = Integer.valueOf(propertiesAccessor.getRequiredProperty("config.jdbc.queryTimeout"));
		List<String> c3p0Properties = propertiesAccessor.getCsvPropertyAsList("config.jdbc.c3p0.properties");
		// Driver-specific keys use the string form of configDbDriver, so they change with the
		// selected driver.
		String driverClassName = propertiesAccessor.getRequiredProperty("dbDriver." + configDbDriver + ".driverClassName");
		String jdbcUrlParams = propertiesAccessor.getProperty("config." + configDbDriver + ".jdbc.url.param", "");
		Optional<Boolean> useNtlm2 = propertiesAccessor.getOptionalProperty("config." + configDbDriver + ".jdbc.useNtlm2", Boolean.class);
		String preferredTestQuery = propertiesAccessor.getProperty("config." + configDbDriver + ".jdbc.preferredTestQuery", "");
		String unit = propertiesAccessor.getRequiredProperty("dbDriver." + configDbDriver + ".timeoutUnit");
		String loginTimeoutUnit = propertiesAccessor.getProperty("dbDriver." + configDbDriver + ".loginTimeoutUnit", "");
		String connectTimeoutPropertyName = propertiesAccessor.getRequiredProperty("dbDriver." + configDbDriver + ".connectTimeoutPropertyName");
		String socketTimeoutPropertyName = propertiesAccessor.getRequiredProperty("dbDriver." + configDbDriver + ".socketTimeoutPropertyName");
		String queryTimeoutPropertyName = propertiesAccessor.getProperty("dbDriver." + configDbDriver + ".queryTimeoutPropertyName", "");
		// The second argument names the property being decrypted.
		String password = passwordEncryptor.decrypt(propertiesAccessor.getProperty("config.jdbc.password"), "config.jdbc.password");

		ComboPooledDataSource dataSource = new ComboPooledDataSource();
		dataSource.setDriverClass(driverClassName);

		DatabaseJdbcHelper databaseJdbcHelper = new DatabaseJdbcHelper();
		DatabaseJdbcHelper.JdbcUrlAndParams jdbcUrlAndParams = databaseJdbcHelper.splitUrlAndParams(configDbDriver, jdbcUrl);
		jdbcUrl = jdbcUrlAndParams.jdbcUrl();
		jdbcUrlParams = jdbcUrlAndParams.jdbcUrlParams(jdbcUrlParams); // if URL parameters are defined in `config.jdbc.url` property, they take precedence over the ones in `config.{driver}.jdbc.url.param` property
		jdbcUrl = databaseJdbcHelper.tweakJdbcUrl(configDbDriver, jdbcUrl);
		// Parameters are tweaked only after the split, so the helper sees the values already
		// merged from both properties; CONFIG marks the target as the configuration database.
		String jdbcUrlParamsToUse = databaseJdbcHelper.tweakJdbcUrlParams(configDbDriver, user, jdbcUrlParams, useNtlm2, Optional.empty(), configJdbcSchema, "", "", null, null, Optional.empty(), Optional.empty(), false, DatabaseJdbcHelper.DatabaseType.CONFIG);
		// SSL adjustments run last, on the already tweaked parameter string, and use the optional
		// encryption setting.
		jdbcUrlParamsToUse = new JdbcUrlParamsSslCustomizer().tweakJdbcUrlParams(configDbDriver, encryption, jdbcUrlParamsToUse);
		// Plain concatenation: any separator between URL and parameters, such as '?' or ';', has
		// to be part of the parameter string.
		String jdbcUrlWithParams = jdbcUrl + jdbcUrlParamsToUse;
		dataSource.setJdbcUrl(jdbcUrlWithParams);
		logger.info("JDBC URL: {}", jdbcUrlWithParams);

		// The user name may be adapted to the database type by getUser before it is handed to the
		// pool.
		dataSource.setUser(databaseJdbcHelper.getUser(configDbType, user));
		dataSource.setPassword(password);

		// The tester class is set only together with a test query; with a blank query, c3p0 keeps
		// its own connection testing.
		if (preferredTestQuery != null && !"".equals(preferredTestQuery)) {
			dataSource.setPreferredTestQuery(preferredTestQuery);
			dataSource.setConnectionTesterClassName(DefaultConnectionTester.class.getName());
		}

		// The properties are read, extended with timeouts and written back with setProperties, so
		// the timeout entries reach the data source.
		Properties properties = dataSource.getProperties();
		TimeoutConfigurationUtils timeoutConfigurationUtils = new TimeoutConfigurationUtils(properties, unit);
		// The connect timeout is passed loginTimeoutUnit, which defaults to an empty string, while
		// the socket and query timeouts use the driver's timeoutUnit.
		timeoutConfigurationUtils.setTimeoutPropertyIfDefined(connectTimeoutPropertyName, connectTimeout, loginTimeoutUnit);
		timeoutConfigurationUtils.setTimeoutPropertyIfDefined(socketTimeoutPropertyName, socketTimeout, unit);
		timeoutConfigurationUtils.setTimeoutPropertyIfDefined(queryTimeoutPropertyName, queryTimeout, unit);
		dataSource.setProperties(properties);

		// Apply all name=value settings from config.jdbc.c3p0.properties
		for (String c3p0Property : c3p0Properties) {
			// The split is on the first '='. An entry without '=' throws
			// ArrayIndexOutOfBoundsException, and a value containing '=' is kept whole.
			String[] chunks = c3p0Property.split("=", 2);
			// BeanWrapperImpl converts the text to the setter's type, so names must match
			// ComboPooledDataSource bean properties. For example, "maxPoolSize=20" calls
			// setMaxPoolSize(20) and replaces any earlier value.
			new BeanWrapperImpl(dataSource).setPropertyValue(chunks[0], chunks[1]);
		}

		// Register the AWS Wrapper driver explicitly
		AwsWrapper.registerDriver();

		logger.info("Created a connection pool data source for configuration database: {}.", DataSourceLogger.toString(dataSource));
		return dataSource;
	}

}
