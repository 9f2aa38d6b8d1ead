/*
 * Rewrites an older SQL Server jTDS setup that carried a Windows domain inside the URL parameter
 * string. The domain is removed from the parameters and prefixed to the username instead, and the
 * useNtlm2 property is set to false. ensure works on global properties looked up by key. Changed
 * values are applied through setters on the returned ConfigEntity objects, with no separate save
 * call, inside a transactional method that runs after properties are loaded.
 */
package com.lordeTia.properties;

import com.lordeTia.database.jdbc.driver.jtds.SqlServerJtdsJdbcParams;
import com.lordeTia.domain.config.ConfigEntity;
import com.lordeTia.service.config.ConfigService;
import com.lordeTia.system.backwardsCompatibility.BackwardsCompatibility;
import com.lordeTia.system.backwardsCompatibility.BackwardsCompatibilityExecutionPoint;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

public class SqlServerWinAuthBackwardCompatibility implements BackwardsCompatibility {

    private final Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * Keys of the three properties that ensure reads and rewrites.
     */
    private static final String PARAMS_KEY = "mirror.mssql.jdbc.url.param";
    private static final String USERNAME_KEY = "mirror.jdbc.username";
    private static final String USE_NTLM2_KEY = "mirror.mssql.jdbc.useNtlm2";
    private final ConfigService configService;

    @Autowired
    public SqlServerWinAuthBackwardCompatibility(ConfigService configService) {
        this.configService = configService;
    }

    @Override
    @Transactional
    public void ensure() {
        logger.info("Ensuring backwards compatibility of SQL Server using Windows Authentication.");

        ConfigEntity configEntity = configService.findPropertyByKey(PARAMS_KEY);
        // Without a stored parameter property there is nothing to parse, so the method returns
        // before the username or useNtlm2 properties are touched.
        if (configEntity == null) {
            logger.info("Property '{}' does not exist yet. No need to ensure backward compatibility.", PARAMS_KEY);
            return;
        }

        String oldParams = configEntity.getValue();
        SqlServerJtdsJdbcParams sqlServerJtdsJdbcParams = new SqlServerJtdsJdbcParams(oldParams);
        String domain = sqlServerJtdsJdbcParams.getDomain();
        // An empty domain means the parameters are already in the new form, and all three
        // properties stay as they are.
        if (!domain.isEmpty()) {
            sqlServerJtdsJdbcParams.removeDomain();
            String newParams = sqlServerJtdsJdbcParams.toString();
            configEntity.setValue(newParams);
            logger.info("Changing '{}' from '{}' to '{}'", PARAMS_KEY, oldParams, newParams);

            ConfigEntity configUsername = configService.findPropertyByKey(USERNAME_KEY);
            String oldUsername = configUsername.getValue();
            // The Java literal "\\" is a single backslash, so domain CORP and username jdoe become
            // CORP\jdoe.
            String newUsername = domain + "\\" + configUsername.getValue();
            configUsername.setValue(newUsername);
            // Marking the username as non-default keeps it as an explicit user value; the useNtlm2
            // entity below gets the string "false" in the same way.
            configUsername.setDefaultValue(false);
            logger.info("Changing '{}' from '{}' to '{}'", USERNAME_KEY, oldUsername, newUsername);

            ConfigEntity useNtlm2Entity = configService.findPropertyByKey(USE_NTLM2_KEY);
            useNtlm2Entity.setValue(Boolean.FALSE.toString());
            useNtlm2Entity.setDefaultValue(false);
        }

        logger.info("Backwards compatibility ensured.");
    }

    @Override
    public String getIsFinishedPropertyKey() {
        return "lordeTia.backwardCompatibility.mirror.mssql.windAuth.finished";
    }

    @Override
    public BackwardsCompatibilityExecutionPoint getExecutionPoint() {
        return BackwardsCompatibilityExecutionPoint.AFTER_PROPERTIES_LOADED;
    }
}
