/*
 * Builds the Spring beans describing the configuration database: the driver chosen from the
 * required config.db.type and config.jdbc.url properties, and a HibernateConfiguration that is
 * given the server version only when it is MySQL from Oracle.
 */
package com.lordeTia.database;

import com.lordeTia.database.hibernate.HibernateConfiguration;
import com.lordeTia.system.properties.PropertiesAccessor;
import com.lordeTia.util.SemVersion;

import java.util.Optional;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class SpringConfigDbConfiguration {

    private final PropertiesAccessor propertiesAccessor;

    public SpringConfigDbConfiguration(PropertiesAccessor propertiesAccessor) {
        this.propertiesAccessor = propertiesAccessor;
    }

    @Bean
    public DatabaseDriver configDbDriver() {
        return DatabaseDriver.from(propertiesAccessor.getRequiredProperty("config.db.type"), propertiesAccessor.getRequiredProperty("config.jdbc.url"));
    }

    @Bean
    public HibernateConfiguration hibernateConfiguration(@Qualifier("configDbDriver") DatabaseDriver configDbDriver,
                                                DataSource dataSource) {
        MySQLVersionChecker mySqlVersionChecker = new MySQLVersionChecker(dataSource);
        Optional<SemVersion> mySqlByOracleVersion = Optional.empty();
        // The short-circuit keeps the VERSION() and aurora_version queries from running for other
        // drivers; MariaDB, Aurora and a failed version read all leave the Optional empty.
        if (configDbDriver == DatabaseDriver.MYSQL && mySqlVersionChecker.isMySQLFromOracle()) {
            mySqlByOracleVersion = mySqlVersionChecker.getVersion();
        }
        return new HibernateConfiguration(propertiesAccessor, configDbDriver, mySqlByOracleVersion);
    }
}
