/*
 * Builds a separate Spring annotation context that connects to an H2 database file instead of the
 * application's normal database. create registers H2MigrationConfiguration and puts a property
 * source first in the new context's environment. That source answers a fixed set of keys itself
 * and passes every other key to the parent Environment. The overrides carry the InputParams object
 * plus the JDBC URL, credentials, dialect and timeout settings. The caller must call refresh
 * before using any bean.
 */
package com.lordeTia.h2migration;

import com.lordeTia.database.DatabaseDriver;
import com.lordeTia.database.Encryption;
import com.lordeTia.database.jdbc.DatabaseJdbcHelper;
import com.lordeTia.util.spring.EnvironmentBackedPropertySource;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.h2.Driver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.Environment;

/**
 * This ApplicationContext is intended for the migration of data from an H2 database.
 */
public class H2MigrationApplicationContext extends AnnotationConfigApplicationContext {

    private static final Logger lordeTiaLogger = LoggerFactory.getLogger(H2MigrationApplicationContext.class);

    public static H2MigrationApplicationContext create(InputParams inputParams, Environment env) {
        H2MigrationApplicationContext ctx = new H2MigrationApplicationContext();
        ctx.register(H2MigrationConfiguration.class);
        // addFirst gives this source the highest precedence. If it were added later, existing
        // sources that define the same keys would shadow these overrides.
        ctx.getEnvironment().getPropertySources().addFirst(new H2EnvironmentBackedPropertySource("props", env, inputParams));

        return ctx;
    }

    public static class H2EnvironmentBackedPropertySource extends EnvironmentBackedPropertySource {
        /**
         * Values need not be strings. "inputParams" maps to the InputParams object itself, and
         * H2MigrationConfiguration reads it back by type.
         */
        private final Map<String, Object> overrides = new HashMap<>();

        public H2EnvironmentBackedPropertySource(String name, Environment source, InputParams inputParams) {
            super(name, source);

            overrides.put("inputParams", inputParams);

            overrides.put("lordeTia.config.db.persistenceFile", "jpa-h2-migration-persistence.xml");

            // IFEXISTS=TRUE makes H2 refuse to create a new empty database when the path is wrong,
            // so a bad path fails to connect. For example, path /data/db gives
            // jdbc:h2:/data/db;MVCC=TRUE;IFEXISTS=TRUE.
            final String jdbcUrl = "jdbc:h2:" + inputParams.getH2JdbcUrlPath() + ";MVCC=TRUE;IFEXISTS=TRUE";

            DatabaseJdbcHelper databaseJdbcHelper = new DatabaseJdbcHelper();
            // The URL is split into its base and its parameters so the helper can adjust each part
            // separately. The two results are then concatenated again.
            DatabaseJdbcHelper.JdbcUrlAndParams jdbcUrlAndParams = databaseJdbcHelper.splitUrlAndParams(DatabaseDriver.H2, jdbcUrl);
            String jdbcUrlToUse = databaseJdbcHelper.tweakJdbcUrl(DatabaseDriver.H2, jdbcUrlAndParams.jdbcUrl()) +
                    databaseJdbcHelper.tweakJdbcUrlParams(
                            DatabaseDriver.H2, "sa", jdbcUrlAndParams.jdbcParams(),
                            Optional.empty(), Optional.empty(), null, "lordetia", "", null, null, Optional.empty(), Optional.empty(), false,
                            DatabaseJdbcHelper.DatabaseType.CONFIG
                    );
            lordeTiaLogger.info("JDBC URL: {}", jdbcUrlToUse);

            overrides.put("dbDriver.h2.driverClassName", Driver.class.getName());
            overrides.put("config.db.type", "h2");
            overrides.put("config.jdbc.url", jdbcUrlToUse);
            overrides.put("config.jdbc.schema", "PUBLIC");
            overrides.put("config.jdbc.username", "sa");
            overrides.put("config.jdbc.password", "sa");
            overrides.put("config.jdbc.connectTimeout", "30");
            overrides.put("config.jdbc.socketTimeout", "30");
            overrides.put("config.jdbc.c3p0.properties", "");
            overrides.put("config.h2.jdbc.url.param", "");
            overrides.put("config.h2.jdbc.useNtlm2", Boolean.FALSE.toString());
            overrides.put("config.jdbc.encryption", Encryption.IGNORE.name());
            overrides.put("hibernate.h2.dialect", "org.hibernate.community.dialect.H2LegacyDialect");
            overrides.put("dbDriver.h2.timeoutUnit", "ms");
            overrides.put("dbDriver.h2.connectTimeoutPropertyName", "");
            overrides.put("dbDriver.h2.socketTimeoutPropertyName", "");
        }

        @Override
        public Object getProperty(String name) {
            // Keys listed in overrides always win, including those mapped to empty strings. Any
            // other key is resolved by the wrapped Environment through the superclass.
            if (overrides.containsKey(name)) {
                return overrides.get(name);
            }

            return super.getProperty(name);
        }
    }
}
