/*
 * Decides once, at construction, which Hibernate dialect class to use and whether every identifier
 * must be quoted, then exposes both through plain getters. The dialect class comes from a required
 * property keyed by the driver. Quoting is enabled when any one of three reasons holds: the
 * explicit property, an H2 driver of version 2 or later, or a MySQL server version at or above
 * 8.4. Each reason that applies is logged on its own line.
 */
package com.lordeTia.database.hibernate;

import com.lordeTia.database.DatabaseDriver;
import com.lordeTia.system.properties.PropertiesAccessor;
import com.lordeTia.util.SemVersion;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HibernateConfiguration {

    private static final String HIBERNATE_GLOBALLY_QUOTED_IDENTIFIERS = "hibernate.globallyQuotedIdentifiers";

    private final Logger logger = LoggerFactory.getLogger(getClass());

    private final String className;
    private final boolean globallyQuotedIdentifiers;

    public HibernateConfiguration(PropertiesAccessor propertiesAccessor,
                                  DatabaseDriver databaseDriver,
                                  Optional<SemVersion> mySqlByOracleVersion) {

        // The key embeds the driver's string form, so each driver needs its own dialect property.
        this.className = propertiesAccessor.getRequiredProperty("hibernate." + databaseDriver + ".dialect");

        boolean propertyRequiresQuoting = getValueOfGloballyQuotedIdentifiersProperty(propertiesAccessor);
        boolean h2RequiresQuoting = databaseDriver == DatabaseDriver.H2 && DatabaseDriver.isH2version2AndGreater(databaseDriver);
        // An empty version yields false through orElse, so a MySQL driver without a detected
        // server version never forces quoting.
        boolean mysqlRequiresQuoting = databaseDriver == DatabaseDriver.MYSQL &&
                mySqlByOracleVersion.map(it -> it.equalOrHigherThan(new SemVersion(8, 4))).orElse(false);

        // Any single reason is enough; no reason can switch quoting off once another has turned it
        // on.
        this.globallyQuotedIdentifiers = propertyRequiresQuoting || h2RequiresQuoting || mysqlRequiresQuoting;

        logger.info("Hibernate quoting enabled: {}", globallyQuotedIdentifiers);

        if (propertyRequiresQuoting) {
            logger.info("Hibernate quoting is required because of '{}' property.", HIBERNATE_GLOBALLY_QUOTED_IDENTIFIERS);
        }
        if (h2RequiresQuoting) {
            logger.info("Hibernate quoting is required by H2 database driver version >= 2.0.0.");
        }
        if (mysqlRequiresQuoting) {
            logger.info("Hibernate quoting is required by MySQL version >= 8.4.0.");
        }
    }

    public String getDialectClass() {
        return className;
    }

    public boolean getGloballyQuotedIdentifiers() {
        return globallyQuotedIdentifiers;
    }

    /**
     * Returns false when the key is absent; when it is present, false is also the default passed
     * to getBooleanProperty.
     */
    private boolean getValueOfGloballyQuotedIdentifiersProperty(PropertiesAccessor propertiesAccessor) {
        if (propertiesAccessor.containsProperty(HIBERNATE_GLOBALLY_QUOTED_IDENTIFIERS)) {
            return propertiesAccessor.getBooleanProperty(HIBERNATE_GLOBALLY_QUOTED_IDENTIFIERS, false);
        } else {
            return false;
        }
    }
}
