/*
 * Spring configuration for the Flyway instance that migrates the database when the bean is
 * created, since initMethod names migrate. Settings come from the config location and database
 * type properties and from the injected schema name. Scripts are read from a per-type sql folder
 * whose "file:" prefixes are rewritten for Flyway. migrate is overridden so FlywaySchemaTable
 * upgrades the schema_version table before the normal migration runs.
 */
package com.lordeTia.service;

import com.lordeTia.database.DatabaseType;
import com.lordeTia.util.context.FilePropertiesLoader;

import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.flywaydb.core.Flyway;
import org.flywaydb.core.api.FlywayException;
import org.flywaydb.core.api.configuration.ClassicConfiguration;
import org.flywaydb.core.api.output.MigrateResult;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.jdbc.core.JdbcTemplate;

@Configuration
public class LordeTiaFlywayConfiguration {

    protected static final String filePrefixWindows = "file:\\";
    /**
     * Regex matching "file:" followed by any run of backslashes, so the whole Windows prefix is
     * replaced at once.
     */
    protected static final String fileRegexWindows = "file:(\\\\)*";
    protected static final String filePrefixUnix = "file://";

    @Value("${lordeTia.config.location:classpath:}")
    private String configLocation;

    @Value("${config.db.type}")
    private String configDbType;

    @Autowired
    @Qualifier("configDbSchema")
    private String configDbSchema;

    @Bean
    public LordeTiaFlywaySqlLocations lordeTiaFlywaySqlLocations() {
        return new LordeTiaFlywaySqlLocations();
    }

    @Bean(initMethod = "migrate")
    public Flyway lordeTiaFlyway(DataSource dataSource) {

        // A null or empty schema becomes "", and that value feeds both the placeholder and
        // FlywaySchemaTable.
        String schema = configDbSchema != null && !configDbSchema.isEmpty() ? configDbSchema : "";
        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("preserveUsers", "false");
        placeholders.put("schema", schema);
        ClassicConfiguration classicConfiguration = new ClassicConfiguration();
        classicConfiguration.setDataSource(dataSource);
        // MySQL and Oracle skip setSchemas, so Flyway uses the connection's default schema there;
        // FlywaySchemaTable likewise leaves the schema out of its SQL for those two.
        if(!DatabaseType.MYSQL.matches(configDbType) && !DatabaseType.ORACLE.matches(configDbType)) {
            classicConfiguration.setSchemas(new String[] {schema});
        }
        // A separator is added when configLocation does not end with one. The default
        // "classpath:" gives "classpath:sql/" followed by the database type.
        classicConfiguration.setLocationsAsStrings(tweakLocations(FilePropertiesLoader.withSeparator(configLocation) + "sql/" + configDbType));
        classicConfiguration.setPlaceholders(placeholders);
        // baselineOnMigrate lets an existing schema without a history table be baselined instead
        // of rejected. Validation is turned off, so script checksums are not compared before
        // migrating.
        classicConfiguration.setBaselineOnMigrate(true);
        classicConfiguration.setTable("schema_version");
        classicConfiguration.setValidateOnMigrate(false);
        classicConfiguration.setCommunityDBSupportEnabled(true);

        // Upgrades the schema_version table before running the migration.
        Flyway flyway = new Flyway(classicConfiguration) {

            @Override
            public MigrateResult migrate() throws FlywayException {

                DatabaseType databaseType = DatabaseType.getByCode(configDbType);
                // The table name given to the upgrader is read from the configuration, so it
                // matches the schema_version set above.
                FlywaySchemaTable flywaySchemaTable = new FlywaySchemaTable(new JdbcTemplate(super.getConfiguration().getDataSource()), databaseType, schema, getConfiguration().getTable());
                flywaySchemaTable.upgrade();

                return super.migrate();
            }
        };

        return flyway;
    }

    // Replaces "file:" prefixes with Flyway's "filesystem:" prefix.
    private String[] tweakLocations(String... locations) {
        String[] updatedLocations = new String[locations.length];
        int i = 0;
        for (String location : locations) {
            if (location.startsWith(filePrefixWindows)) {
                updatedLocations[i] = location.replaceFirst(fileRegexWindows, "filesystem:");
            } else if (location.startsWith(filePrefixUnix)) {
                updatedLocations[i] = location.replaceFirst(filePrefixUnix, "filesystem:");
            } else {
                updatedLocations[i] = location;
            }
            i++;
        }
        return updatedLocations;
    }

}
