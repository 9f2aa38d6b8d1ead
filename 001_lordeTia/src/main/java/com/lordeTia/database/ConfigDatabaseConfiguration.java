/*
 * Builds the DatabaseInfoProvider bean from application properties: the driver class name for each
 * driver, plus default ports, schemas, service names, instance names and private key paths for
 * each database type. Each kind of value is collected into its own map, and all of them are handed
 * to a DatabaseInfoProviderImpl. Driver classes and ports are read with getRequiredProperty, and
 * the other values fall back to literal defaults. The component scan registers the beans of the
 * embedded database package with this configuration.
 */
package com.lordeTia.database;

import com.google.common.collect.Maps;
import com.lordeTia.database.jdbc.driver.snowflake.SnowflakePrivateKey;
import com.lordeTia.system.properties.PropertiesAccessor;

import java.util.HashMap;
import java.util.Map;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ComponentScan(basePackages = { "com.lordeTia.database.embedded" })
public class ConfigDatabaseConfiguration {

	private final PropertiesAccessor propertiesAccessor;

	public ConfigDatabaseConfiguration(PropertiesAccessor propertiesAccessor) {
		this.propertiesAccessor = propertiesAccessor;
	}

	@Bean
	public DatabaseInfoProvider databaseInfoProvider(SnowflakePrivateKey snowflakePrivateKey) {
		Map<DatabaseDriver, String> driverClasses = new HashMap<>();
		for (DatabaseDriver databaseDriver : DatabaseDriver.values()) {
			// The key uses the driver enum's string form, so every DatabaseDriver value needs a
			// dbDriver.<value>.driverClassName entry.
			driverClasses.put(databaseDriver, propertiesAccessor.getRequiredProperty("dbDriver." + databaseDriver + ".driverClassName"));
		}

		Map<DatabaseType, String> defaultPorts = new HashMap<>();
		for (DatabaseType databaseType : DatabaseType.getAllTypes()) {
			// Port keys use getCode() rather than the enum name, for example
			// wizard.defaults.db.<code>.port.
			defaultPorts.put(databaseType, propertiesAccessor.getRequiredProperty("wizard.defaults.db." + databaseType.getCode() + ".port"));
		}

		Map<DatabaseType, String> defaultSchemas = new HashMap<>();
		// Only the nine types put here get a schema entry. Unlike the maps below, this one is not
		// prefilled for every type from getAllTypes.
		defaultSchemas.put(DatabaseType.H2, ""); // Default for H2
		defaultSchemas.put(DatabaseType.MYSQL, ""); // Default for MySQL
		defaultSchemas.put(DatabaseType.MSSQL, propertiesAccessor.getProperty("wizard.defaults.db.mssql.schema", "dbo"));
		defaultSchemas.put(DatabaseType.FABRIC_WAREHOUSE, propertiesAccessor.getProperty("wizard.defaults.db.fabric_warehouse.schema", "dbo"));
		defaultSchemas.put(DatabaseType.SYNAPSE, propertiesAccessor.getProperty("wizard.defaults.db.synapse.schema", "dbo"));
		defaultSchemas.put(DatabaseType.ORACLE, ""); // Default for Oracle
		defaultSchemas.put(DatabaseType.POSTGRES, propertiesAccessor.getProperty("wizard.defaults.db.postgres.schema", "public"));
		defaultSchemas.put(DatabaseType.REDSHIFT, propertiesAccessor.getProperty("wizard.defaults.db.redshift.schema", "PUBLIC"));
		defaultSchemas.put(DatabaseType.SNOWFLAKE, propertiesAccessor.getProperty("wizard.defaults.db.snowflake.schema", "PUBLIC"));

		Map<DatabaseType, String> defaultServices = new HashMap<>();
		for (DatabaseType databaseType : DatabaseType.getAllTypes()) {
			// Prefilling every type with an empty string guarantees an entry for each type before
			// Oracle gets its own value.
			defaultServices.put(databaseType, "");
		}
		defaultServices.put(DatabaseType.ORACLE, propertiesAccessor.getProperty("wizard.defaults.db.service", "xe"));

		Map<DatabaseType, String> defaultInstances = new HashMap<>();
		for (DatabaseType databaseType : DatabaseType.getAllTypes()) {
			defaultInstances.put(databaseType, "");
		}
		// Only MSSQL, Fabric Warehouse and Synapse read an instance property; each still defaults
		// to empty.
		defaultInstances.put(DatabaseType.MSSQL, propertiesAccessor.getProperty("wizard.defaults.db.mssql.instance", ""));
		defaultInstances.put(DatabaseType.FABRIC_WAREHOUSE, propertiesAccessor.getProperty("wizard.defaults.db.fabric_warehouse.instance", ""));
		defaultInstances.put(DatabaseType.SYNAPSE, propertiesAccessor.getProperty("wizard.defaults.db.synapse.instance", ""));

		// Sized for all types because the loop below puts an entry for each of them.
		Map<DatabaseType, String> defaultPrivateKeyPaths = Maps.newHashMapWithExpectedSize(DatabaseType.getAllTypes().size());
		for (DatabaseType databaseType : DatabaseType.getAllTypes()) {
			defaultPrivateKeyPaths.put(databaseType, "");
		}
		// Snowflake is the only type given a real path, taken from the key's default location.
		defaultPrivateKeyPaths.put(DatabaseType.SNOWFLAKE, snowflakePrivateKey.defaultPath().toString());

		final DatabaseInfoProviderImpl databaseInfoProvider = new DatabaseInfoProviderImpl();
		databaseInfoProvider.setDriverClasses(driverClasses);
		databaseInfoProvider.setDefaultPorts(defaultPorts);
		databaseInfoProvider.setDefaultSchemas(defaultSchemas);
		databaseInfoProvider.setDefaultInstances(defaultInstances);
		databaseInfoProvider.setDefaultServices(defaultServices);
		databaseInfoProvider.setDefaultPrivateKeyPaths(defaultPrivateKeyPaths);
		return databaseInfoProvider;
	}
}
