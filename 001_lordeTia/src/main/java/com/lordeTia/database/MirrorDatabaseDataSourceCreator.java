/*
 * Builds the pooled c3p0 data source for the mirror database as a Spring bean. Connection settings
 * come from DynamicDatabaseProperties, while per-driver details such as the driver class, timeout
 * property names and units, test query and customizer come from PropertiesAccessor keys built with
 * the driver name. The JDBC URL is split, its parameters are adjusted by DatabaseJdbcHelper and
 * then by the SSL customizer, and it is reassembled. Credentials follow the authentication mode,
 * timeouts and proxy settings go into the driver properties, and configured c3p0 properties are
 * applied by name before the pool sizes are set last.
 */
package com.lordeTia.database;

import com.mchange.v2.c3p0.ComboPooledDataSource;
import com.mchange.v2.c3p0.impl.DefaultConnectionTester;
import com.lordeTia.database.c3p0.DataSourceLogger;
import com.lordeTia.database.jdbc.DatabaseJdbcHelper;
import com.lordeTia.database.jdbc.JdbcUrlParamsSslCustomizer;
import com.lordeTia.database.jdbc.driver.aws_wrapper.AwsWrapper;
import com.lordeTia.database.jdbc.driver.snowflake.SnowflakeAuthenticationChoice;
import com.lordeTia.database.jdbc.driver.sqlserver.EntraLoginProxySupport;
import com.lordeTia.database.jdbc.driver.sqlserver.JdbcHttpProxyConnectSupport;
import com.lordeTia.database.util.TimeoutConfigurationUtils;
import com.lordeTia.mirrordb.DynamicDatabaseProperties;
import com.lordeTia.mirrordb.MirrorDbConfiguration;
import com.lordeTia.mirrordb.config.Proxy;
import com.lordeTia.mirrordb_impl.config.ProxyImpl;
import com.lordeTia.security.PasswordEncryptor;
import com.lordeTia.service.LordeTiaException;
import com.lordeTia.system.properties.PropertiesAccessor;
import com.lordeTia.util.context.PropertyValueSplitter;
import com.lordeTia.web.wizard.form.AzureAuthenticationChoice;

import java.beans.PropertyVetoException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Properties;

import net.snowflake.client.internal.core.SFSessionProperty;

import org.apache.commons.lang3.EnumUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanWrapperImpl;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class MirrorDatabaseDataSourceCreator {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Value("${mirror.jdbc.applicationName:}")
    private String applicationName;

    @Autowired
    private PropertiesAccessor propertiesAccessor;

    @Autowired
    private PasswordEncryptor passwordEncryptor;

    @Bean
    public ComboPooledDataSource mirrorDataSource(MirrorDbConfiguration mirrorDbConfiguration, DynamicDatabaseProperties dynamicDatabaseProperties) throws Exception {
        String jdbcUrl = dynamicDatabaseProperties.getProperty("mirror.jdbc.url");
        String user = dynamicDatabaseProperties.getProperty("mirror.jdbc.username");
        // The stored password is decrypted here for every mode, though only the final else branch
        // below uses it.
        String password = passwordEncryptor.decrypt(dynamicDatabaseProperties.getProperty("mirror.jdbc.password"),
                dynamicDatabaseProperties.composePropertyKey("mirror.jdbc.password"));
        String mirrorDbType = dynamicDatabaseProperties.getProperty("mirror.db.type");
        String dynamicEncryption = dynamicDatabaseProperties.getProperty("mirror.jdbc.encryption");
        // Unlike Encryption.fromString, valueOf throws IllegalArgumentException on an unrecognised
        // value, so a bad setting stops bean creation instead of falling back.
        Optional<Encryption> encryption = (dynamicEncryption != null) ? Optional.of(Encryption.valueOf(dynamicEncryption)) : Optional.empty();
        String mirrorJdbcSchema = dynamicDatabaseProperties.getProperty("mirror.jdbc.schema");
        String mirrorJdbcDatabase = dynamicDatabaseProperties.getProperty("mirror.jdbc.database");
        // These three values and the pool sizes go through parseInt, so each property must be
        // present and numeric, otherwise NumberFormatException aborts creation.
        int connectTimeout = Integer.parseInt(dynamicDatabaseProperties.getProperty("mirror.jdbc.connectTimeout"));
        int socketTimeout = Integer.parseInt(dynamicDatabaseProperties.getProperty("mirror.jdbc.socketTimeout"));
        int queryTimeout = Integer.parseInt(dynamicDatabaseProperties.getProperty("mirror.jdbc.queryTimeout"));
        Proxy proxy = new ProxyImpl(dynamicDatabaseProperties);

        DatabaseDriver mirrorDbDriver = mirrorDbConfiguration.getDatabaseDriver();
        // Fabric's Entra login is given the proxy before any URL or connection is built.
        if (mirrorDbDriver == DatabaseDriver.FABRIC_WAREHOUSE) {
            EntraLoginProxySupport.configure(proxy);
        }

        // Per-driver keys embed the driver's string form, as in "mirror.<driver>.jdbc.url.param";
        // an absent useNtlm2 stays empty rather than becoming false.
        String jdbcUrlParams = dynamicDatabaseProperties.getProperty("mirror." + mirrorDbDriver + ".jdbc.url.param");
        String useNtlm2Value = dynamicDatabaseProperties.getProperty("mirror." + mirrorDbDriver + ".jdbc.useNtlm2");
        Optional<Boolean> useNtlm2 = useNtlm2Value == null ? Optional.empty() : Optional.of(Boolean.parseBoolean(useNtlm2Value));
        Optional<Boolean> useUnicode = mirrorDbConfiguration.getUseUnicode();
        boolean useJdbcTypes = propertiesAccessor.getBooleanProperty("mirror." + mirrorDbDriver + ".setJdbcTypes", false);

        int c3p0MaxPoolSize = Integer.parseInt(dynamicDatabaseProperties.getProperty("mirror.jdbc.c3p0.properties.maxPoolSize"));

        // getRequiredProperty keys must exist for this driver; the getProperty ones default to an
        // empty string, which the later checks treat as not set.
        String driverClassName = propertiesAccessor.getRequiredProperty("dbDriver." + mirrorDbDriver + ".driverClassName");
        String preferredTestQuery = propertiesAccessor.getProperty("mirror." + mirrorDbDriver + ".jdbc.preferredTestQuery", "");
        String unit = propertiesAccessor.getRequiredProperty("dbDriver." + mirrorDbDriver + ".timeoutUnit");
        String loginTimeoutUnit = propertiesAccessor.getProperty("dbDriver." + mirrorDbDriver + ".loginTimeoutUnit", "");
        String connectTimeoutPropertyName = propertiesAccessor.getRequiredProperty("dbDriver." + mirrorDbDriver + ".connectTimeoutPropertyName");
        String socketTimeoutPropertyName = propertiesAccessor.getRequiredProperty("dbDriver." + mirrorDbDriver + ".socketTimeoutPropertyName");
        String queryTimeoutPropertyName = propertiesAccessor.getProperty("dbDriver." + mirrorDbDriver + ".queryTimeoutPropertyName", "");
        String connectionCustomizerClass = propertiesAccessor.getProperty("mirror." + mirrorDbDriver + ".jdbc.connectionCustomizerClass", "");
        // Considered only for Snowflake; a clash with a configured connection customizer is
        // checked further down.
        boolean setSnowflakeQueryFormat = DatabaseDriver.SNOWFLAKE == mirrorDbDriver
                && propertiesAccessor.getOptionalProperty("mirror.snowflake.setQueryFormat", Boolean.class).orElse(false);

        logger.info("Creating a data source for mirror database. Database engine: {} (driver: {})", mirrorDbType, mirrorDbDriver.getDriverInfo());
        ComboPooledDataSource dataSource = new ComboPooledDataSource();
        try {
            // setDriverClass declares the checked PropertyVetoException, which is rethrown
            // unchecked.
            dataSource.setDriverClass(driverClassName);
        } catch (PropertyVetoException e) {
            throw new RuntimeException(e);
        }

        DatabaseJdbcHelper databaseJdbcHelper = new DatabaseJdbcHelper();

        // Parameters already in the configured URL are split off and merged with the url.param
        // setting before the URL itself is adjusted, so the helper's tweaks see a bare URL and one
        // combined parameter string.
        DatabaseJdbcHelper.JdbcUrlAndParams jdbcUrlAndParams = databaseJdbcHelper.splitUrlAndParams(mirrorDbDriver, jdbcUrl);
        jdbcUrl = jdbcUrlAndParams.jdbcUrl();
        jdbcUrlParams = jdbcUrlAndParams.jdbcUrlParams(jdbcUrlParams);
        jdbcUrl = databaseJdbcHelper.tweakJdbcUrl(mirrorDbDriver, jdbcUrl);
        String warehouse = dynamicDatabaseProperties.getProperty("mirror.fabric_warehouse.warehouse", "");
        Optional<SnowflakeAuthenticationChoice> snowflakeAuthenticationChoice = getSnowflakeAuthenticationChoice(dynamicDatabaseProperties);
        Optional<AzureAuthenticationChoice> fabricAuthenticationChoice = getFabricAuthenticationChoice(dynamicDatabaseProperties);

        String jdbcUrlParamsToUse = databaseJdbcHelper.tweakJdbcUrlParams(mirrorDbDriver, user, jdbcUrlParams, useNtlm2, useUnicode,
                mirrorJdbcSchema, mirrorJdbcDatabase, warehouse, proxy, applicationName, snowflakeAuthenticationChoice, fabricAuthenticationChoice, useJdbcTypes, DatabaseJdbcHelper.DatabaseType.MIRROR);
        // SSL settings are applied after the helper's changes, so they are layered on the already
        // adjusted parameters.
        jdbcUrlParamsToUse = new JdbcUrlParamsSslCustomizer().tweakJdbcUrlParams(mirrorDbDriver, encryption, jdbcUrlParamsToUse);

        // This is plain concatenation, so the parameter string must already carry whatever
        // separator the driver's URL syntax needs.
        String jdbcUrlWithParams = jdbcUrl + jdbcUrlParamsToUse;
        dataSource.setJdbcUrl(jdbcUrlWithParams);

        logger.info("JDBC URL: {}", jdbcUrlWithParams);
        // Set for every mode; the Fabric OAuth branch then replaces it with the client id.
        dataSource.setUser(databaseJdbcHelper.getUser(mirrorDbType, user));
        // The branches are checked in order and only one applies. Fabric OAuth uses the client id
        // and secret. Snowflake key pair adds the key file and its password as driver properties
        // and sets no password. Snowflake PAT uses the decrypted token as the password. Every
        // other case uses the decrypted password.
        if (authFabricWarehouseWithOAuth(mirrorDbDriver, dynamicDatabaseProperties)) {
            dataSource.setUser(dynamicDatabaseProperties.getProperty("mirror.fabric_warehouse.clientId", ""));
            dataSource.setPassword(dynamicDatabaseProperties.getProperty("mirror.fabric_warehouse.clientSecret", ""));
        } else if (authSnowflakeWithKeyPair(mirrorDbDriver, dynamicDatabaseProperties)) {
            Properties properties = dataSource.getProperties();
            // Properties rejects null values, so a missing key file or key password setting raises
            // NullPointerException here.
            properties.put(SFSessionProperty.PRIVATE_KEY_FILE.getPropertyKey(), dynamicDatabaseProperties.getProperty("mirror.snowflake.privateKeyFile"));
            properties.put(SFSessionProperty.PRIVATE_KEY_PWD.getPropertyKey(), dynamicDatabaseProperties.getProperty("mirror.snowflake.privateKeyFilePassword"));
            dataSource.setProperties(properties);
        } else if (authSnowflakeWithPat(mirrorDbDriver, dynamicDatabaseProperties)) {
            String programmaticAccessToken = passwordEncryptor.decrypt(
                    dynamicDatabaseProperties.getProperty("mirror.snowflake.pat"),
                    dynamicDatabaseProperties.composePropertyKey("mirror.snowflake.pat"));
            dataSource.setPassword(programmaticAccessToken);
        } else {
            dataSource.setPassword(password);
        }

        // A test query also switches c3p0 to DefaultConnectionTester.
        if (preferredTestQuery != null && !"".equals(preferredTestQuery)) {
            dataSource.setPreferredTestQuery(preferredTestQuery);
            dataSource.setConnectionTesterClassName(DefaultConnectionTester.class.getName());
        }

        if (connectionCustomizerClass != null && !"".equals(connectionCustomizerClass)) {
            dataSource.setConnectionCustomizerClassName(connectionCustomizerClass);
        }

        // Only one customizer class can be set, so a driver-specific customizer combined with
        // Snowflake query formatting is rejected instead of one silently replacing the other.
        if (setSnowflakeQueryFormat) {
            if (connectionCustomizerClass != null && !connectionCustomizerClass.isEmpty()) {
                throw new LordeTiaException("Failed to initialize mirror DB connection. There are 2 connection customizers!");
            }
            dataSource.setConnectionCustomizerClassName("com.lordeTia.mirrordb.connection.SnowflakeQueryFormatConnectionCustomizer");
        }

        Properties properties = dataSource.getProperties();
        // The connect timeout uses the login timeout unit, which defaults to an empty string,
        // while the socket and query timeouts use the driver's timeout unit;
        // queryTimeoutPropertyName is empty when not configured.
        TimeoutConfigurationUtils timeoutConfigurationUtils = new TimeoutConfigurationUtils(properties, unit);
        timeoutConfigurationUtils.setTimeoutPropertyIfDefined(connectTimeoutPropertyName, connectTimeout, loginTimeoutUnit);
        timeoutConfigurationUtils.setTimeoutPropertyIfDefined(socketTimeoutPropertyName, socketTimeout, unit);
        timeoutConfigurationUtils.setTimeoutPropertyIfDefined(queryTimeoutPropertyName, queryTimeout, unit);

        // The HTTP proxy CONNECT support is applied only when its per-driver flag is true; the
        // flag defaults to false.
        JdbcHttpProxyConnectSupport.applyIfRequested(
                properties,
                mirrorDbDriver,
                proxy,
                propertiesAccessor.getBooleanProperty(JdbcHttpProxyConnectSupport.propertyName(mirrorDbDriver), false));

        dataSource.setProperties(properties);

        // BeanWrapperImpl sets each c3p0 property by its bean name, converting the string value to
        // the property's type.
        BeanWrapperImpl dataSourceBeanWrapper = new BeanWrapperImpl(dataSource);
        List<String> c3p0Properties = getMergedC3p0Properties(mirrorDbDriver, dynamicDatabaseProperties);

        // each entry has the form "propertyName=value"
        for (String c3p0Property : c3p0Properties) {
            // The split is on the first "=", so a value containing "=" is kept whole. An entry
            // with no "=" throws ArrayIndexOutOfBoundsException.
            String[] chunks = c3p0Property.split("=", 2);
            dataSourceBeanWrapper.setPropertyValue(chunks[0], chunks[1]);
        }

        // Pool sizes are set after the loop, so they override any minPoolSize, initialPoolSize or
        // maxPoolSize entries in the c3p0 property lists.
        dataSource.setMinPoolSize(Integer.parseInt(dynamicDatabaseProperties.getProperty("mirror.jdbc.c3p0.properties.minPoolSize")));
        dataSource.setInitialPoolSize(Integer.parseInt(dynamicDatabaseProperties.getProperty("mirror.jdbc.c3p0.properties.initialPoolSize")));
        dataSource.setMaxPoolSize(c3p0MaxPoolSize);
        AwsWrapper.registerDriver();

        logger.info("Created a connection pool data source for mirror database: {}.", DataSourceLogger.toString(dataSource));
        return dataSource;
    }

    /**
     * Returns false for any other driver; with no choice configured, orElse(null) gives null,
     * which never equals KEY_PAIR.
     */
    private boolean authSnowflakeWithKeyPair(DatabaseDriver databaseDriver, DynamicDatabaseProperties dynamicDatabaseProperties) {
        if (databaseDriver != DatabaseDriver.SNOWFLAKE) {
            return false;
        }

        return getSnowflakeAuthenticationChoice(dynamicDatabaseProperties).orElse(null) == SnowflakeAuthenticationChoice.KEY_PAIR;
    }

    private boolean authSnowflakeWithPat(DatabaseDriver databaseDriver, DynamicDatabaseProperties dynamicDatabaseProperties) {
        if (databaseDriver != DatabaseDriver.SNOWFLAKE) {
            return false;
        }

        return getSnowflakeAuthenticationChoice(dynamicDatabaseProperties).orElse(null) == SnowflakeAuthenticationChoice.PAT;
    }

    /**
     * The value is upper-cased before lookup, so "key_pair" matches KEY_PAIR. The commons-lang3
     * getEnum returns null for an unknown name, and Optional.of then throws NullPointerException;
     * the bean method calls this for every driver.
     */
    private Optional<SnowflakeAuthenticationChoice> getSnowflakeAuthenticationChoice(DynamicDatabaseProperties dynamicDatabaseProperties) {
        String value = dynamicDatabaseProperties.getProperty("mirror.snowflake.authenticationChoice");
        if (value == null || value.isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(EnumUtils.getEnum(SnowflakeAuthenticationChoice.class, value.toUpperCase()));
    }

    /**
     * The choice is read before the driver is compared, so the Fabric property is parsed even for
     * other drivers.
     */
    private boolean authFabricWarehouseWithOAuth(DatabaseDriver databaseDriver, DynamicDatabaseProperties dynamicDatabaseProperties) {
        Optional<AzureAuthenticationChoice> authChoice = getFabricAuthenticationChoice(dynamicDatabaseProperties);
        return databaseDriver == DatabaseDriver.FABRIC_WAREHOUSE && authChoice.isPresent() && authChoice.get() == AzureAuthenticationChoice.OAUTH;
    }

    private Optional<AzureAuthenticationChoice> getFabricAuthenticationChoice(DynamicDatabaseProperties dynamicDatabaseProperties) {
        String value = dynamicDatabaseProperties.getProperty("mirror.fabric_warehouse.authenticationChoice");
        if (value == null || value.isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(EnumUtils.getEnum(AzureAuthenticationChoice.class, value.toUpperCase()));
    }

    /**
     * The shared list from the dynamic properties comes first, then the driver's additional
     * entries. Duplicates are kept, and because the caller applies entries in order, a later entry
     * wins: "maxIdleTime=300" shared plus "maxIdleTime=600" additional leaves maxIdleTime at 600.
     * With no additional entries, the shared list itself is returned.
     */
    private List<String> getMergedC3p0Properties(DatabaseDriver databaseDriver, DynamicDatabaseProperties dynamicDatabaseProperties) {
        List<String> c3p0Properties = PropertyValueSplitter.splitCsvValueAsList(
                dynamicDatabaseProperties.getProperty("mirror.jdbc.c3p0.properties", ""));
        List<String> additionalC3p0Properties = propertiesAccessor.getCsvPropertyAsList(
                "mirror." + databaseDriver + ".c3p0.properties.additional");

        if (additionalC3p0Properties.isEmpty()) {
            return c3p0Properties;
        }

        List<String> mergedProperties = new ArrayList<>(c3p0Properties.size() + additionalC3p0Properties.size());
        mergedProperties.addAll(c3p0Properties);
        mergedProperties.addAll(additionalC3p0Properties);
        return mergedProperties;
    }
}
