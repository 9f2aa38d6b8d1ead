/*
 * Runs the wizard's connection test for the chosen database or storage type and returns the
 * checklist that the type's tester fills. test picks a validator and sends the local directory
 * type straight to its own tester. For every other type it builds a JDBC URL with createJdbcUrl,
 * which also rewrites the proxy port and URL params on the passed connection info. It then wraps a
 * c3p0 pool from createDataSource in a JdbcTemplate and hands it to the tester for that engine.
 * Any exception is logged and turned into a null result, and the pool is closed in every case.
 */
package com.lordeTia.web.wizard.datatest;

import com.mchange.v2.c3p0.ComboPooledDataSource;
import com.lordeTia.database.DatabaseDriver;
import com.lordeTia.database.DatabaseInfoProvider;
import com.lordeTia.database.DatabaseType;
import com.lordeTia.database.Encryption;
import com.lordeTia.database.jdbc.DatabaseJdbcHelper;
import com.lordeTia.database.jdbc.JdbcUrlParamsSslCustomizer;
import com.lordeTia.database.jdbc.JdbcUrlTemplate;
import com.lordeTia.database.jdbc.driver.snowflake.SnowflakeAuthenticationChoice;
import com.lordeTia.database.jdbc.driver.sqlserver.EntraLoginProxySupport;
import com.lordeTia.database.jdbc.driver.sqlserver.JdbcHttpProxyConnectSupport;
import com.lordeTia.mirrordb.DynamicDatabaseProperties;
import com.lordeTia.mirrordb.MirrorDatabases;
import com.lordeTia.mirrordb.config.MirrorDbInfo;
import com.lordeTia.mirrordb.connection.SnowflakeQueryFormatConnectionCustomizer;
import com.lordeTia.mirrordb_impl.config.ProxyImpl;
import com.lordeTia.service.LordeTiaException;
import com.lordeTia.system.properties.PropertiesAccessor;
import com.lordeTia.util.SncDateHelper;
import com.lordeTia.util.StringUtilsExtension;
import com.lordeTia.web.message.WebMessageAccessor;
import com.lordeTia.web.wizard.datatest.mssql.AdditionalDbInfo;
import com.lordeTia.web.wizard.form.AzureAuthenticationChoice;
import com.lordeTia.web.wizard.form.FormDatabaseType;
import com.lordeTia.web.wizard.form.UseSsl;
import com.lordeTia.web.wizard.validation.DatabaseValidatorProvider;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;

import javax.sql.DataSource;

import net.snowflake.client.internal.core.SFSessionProperty;

import org.apache.commons.lang3.EnumUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.env.Environment;
import org.springframework.core.env.StandardEnvironment;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DelegatingDataSource;
import org.springframework.stereotype.Component;
import org.springframework.validation.Validator;

@Component
public class DatabaseConnectionTesterImpl implements DatabaseConnectionTester {

    private static final Logger logger = LoggerFactory.getLogger(DatabaseConnectionTesterImpl.class);

    @Autowired
    private WebMessageAccessor webMessageAccessor;

    @Autowired
    private DatabaseInfoProvider databaseInfoProvider;

    @Autowired
    private DatabaseValidatorProvider databaseValidatorProvider;

    /**
     * Defaults to an empty string when the property is unset, and is passed as the application
     * name when the JDBC URL params are tweaked.
     */
    @Value("${mirror.jdbc.applicationName:}")
    private String applicationName;

    /**
     * When no Environment is present, test uses a fresh StandardEnvironment for the helpers,
     * Synapse gets an empty AdditionalDbInfo, and the Snowflake query-format and HTTP CONNECT
     * proxy options stay off.
     */
    @Autowired
    private Optional<Environment> env = Optional.empty();

    /**
     * When absent, Snowflake's dropIcebergTableUsesPurge flag is false.
     */
    @Autowired
    private Optional<PropertiesAccessor> propertiesAccessor = Optional.empty();

    @Autowired
    private SncDateHelper sncDateHelper;

    /**
     * Read only by getFileSystemDbInfo to find the stored endpoint that matches the form's type.
     */
    @Autowired
    private MirrorDatabases mirrorDatabases;

    /**
     * Returns null whenever anything throws, including an unknown type, because each checklist is
     * assigned only after its tester returns.
     */
    @Override
    public TestChecklist test(DatabaseConnectionInfo connectionInfo) {

        DatabaseConnectionTesterUtils utils = new DatabaseConnectionTesterUtils(webMessageAccessor, env.orElse(new StandardEnvironment()));

        TestChecklist testChecklist = null;
        DataSource dataSource = null;
        try {
            // Only the S3, Azure storage and Fabric storage types let the form's proxy flag choose
            // the validator; every other type gets the no-proxy validator even with the flag on.
            boolean proxyEnabled = (connectionInfo.getTypeEnum() == FormDatabaseType.S3
                                    || connectionInfo.getTypeEnum() == FormDatabaseType.AZURE_STORAGE
                                    || connectionInfo.getTypeEnum() == FormDatabaseType.FABRIC_STORAGE)
                                    && connectionInfo.isProxyEnabled();

            Validator validator = databaseValidatorProvider.get(connectionInfo.getTypeEnum(), proxyEnabled);

            // local directory needs no JDBC data source
            if (FormDatabaseType.LOCAL == connectionInfo.getTypeEnum()) {
                return new DatabaseConnectionTesterForLocalDirectory(utils, validator).test(connectionInfo);
            }

            // createJdbcUrl must run before createDataSource: it turns a non-numeric proxy port
            // into "0", so createDataSource then builds its proxy with port 0 rather than null.
            String jdbcUrl = createJdbcUrl(connectionInfo);
            // Assigned before any tester runs so the finally block can close the pool even when
            // the tester throws.
            dataSource = createDataSource(connectionInfo, jdbcUrl);
            JdbcTemplate jdbcTemplate = new JdbcTemplate(dataSource);

            if (FormDatabaseType.ORACLE == connectionInfo.getTypeEnum()) {
                testChecklist = new DatabaseConnectionTesterForOracle(jdbcTemplate, utils, validator).test(connectionInfo);
                return testChecklist;
            } else if (FormDatabaseType.MYSQL == connectionInfo.getTypeEnum()) {
                testChecklist = new DatabaseConnectionTesterForMySQL(jdbcTemplate, utils, validator).test(connectionInfo);
                return testChecklist;
            } else if (FormDatabaseType.POSTGRES == connectionInfo.getTypeEnum()) {
                testChecklist = new DatabaseConnectionTesterForPostgres(jdbcTemplate, utils, validator).test(connectionInfo);
                return testChecklist;
            } else if (FormDatabaseType.REDSHIFT == connectionInfo.getTypeEnum()) {
                testChecklist = new DatabaseConnectionTesterForRedshift(jdbcTemplate, utils, validator).test(connectionInfo);
                return testChecklist;
            } else if (FormDatabaseType.MSSQL == connectionInfo.getTypeEnum()) {
                testChecklist = new DatabaseConnectionTesterForMSSQL(
                        jdbcTemplate,
                        utils,
                        validator,
                        DatabaseType.MSSQL,
                        new AdditionalDbInfo(),
                        sncDateHelper,
                        Optional.empty()).test(connectionInfo);
                return testChecklist;
            } else if (FormDatabaseType.FABRIC_WAREHOUSE == connectionInfo.getTypeEnum()) {
                // A default AdditionalDbInfo, unlike Synapse, which reads its endpoint settings
                // from the environment.
                AdditionalDbInfo additionalDbInfo = new AdditionalDbInfo();
                testChecklist = new DatabaseConnectionTesterForMSSQL(
                        jdbcTemplate,
                        utils,
                        validator,
                        DatabaseType.FABRIC_WAREHOUSE,
                        additionalDbInfo,
                        sncDateHelper,
                        getFileSystemDbInfo(connectionInfo)).test(connectionInfo);
                return testChecklist;
            } else if (FormDatabaseType.SYNAPSE == connectionInfo.getTypeEnum()) {
                AdditionalDbInfo additionalDbInfo;
                // Each missing property becomes an empty string; with no Environment at all the
                // no-argument constructor is used.
                additionalDbInfo = env.map(environment -> new AdditionalDbInfo(
                                    environment.getProperty("mirror.synapse.azure.endpointUrl", ""),
                                    environment.getProperty("mirror.synapse.azure.blobUrl", ""),
                                    environment.getProperty("mirror.synapse.azure.storageAuthType", "")))
                                    .orElseGet(AdditionalDbInfo::new);

                testChecklist =
                        new DatabaseConnectionTesterForMSSQL(
                                jdbcTemplate,
                                utils,
                                validator,
                                DatabaseType.SYNAPSE,
                                additionalDbInfo,
                                sncDateHelper,
                                getFileSystemDbInfo(connectionInfo)).test(connectionInfo);
                return testChecklist;
            } else if (FormDatabaseType.SNOWFLAKE == connectionInfo.getTypeEnum()) {
                // Snowflake also gets a validator chosen as if a proxy were enabled, whatever the
                // form says, alongside the normal one.
                Validator snowflakeWithProxyValidator = databaseValidatorProvider.get(connectionInfo.getTypeEnum(), true);

                boolean dropIcebergTableUsesPurge = propertiesAccessor
                        .map(accessor -> accessor.getBooleanProperty("mirror.snowflake.dropIcebergTableUsesPurge", false))
                        .orElse(false);

                // Returned directly, so a Snowflake result never passes through testChecklist.
                return new DatabaseConnectionTesterForSnowflake(jdbcTemplate, utils,
                        validator, snowflakeWithProxyValidator, dropIcebergTableUsesPurge).test(connectionInfo);
            } else if (connectionInfo.getTypeEnum() == FormDatabaseType.AZURE_STORAGE) {
                // Azure storage and Fabric storage share the same Azure storage tester and both
                // pass any matching stored endpoint info.
                testChecklist = DatabaseConnectionTesterForCloudStorage.createForAzureStorage(utils, validator, getFileSystemDbInfo(connectionInfo)).test(connectionInfo);
                return testChecklist;
            } else if (connectionInfo.getTypeEnum() == FormDatabaseType.FABRIC_STORAGE) {
                testChecklist = DatabaseConnectionTesterForCloudStorage.createForAzureStorage(utils, validator, getFileSystemDbInfo(connectionInfo)).test(connectionInfo);
                return testChecklist;
            } else if (connectionInfo.getTypeEnum() == FormDatabaseType.GCP_STORAGE) {
                testChecklist = DatabaseConnectionTesterForCloudStorage.createForGcpStorage(utils, validator).test(connectionInfo);
                return testChecklist;
            } else if (connectionInfo.getTypeEnum() == FormDatabaseType.S3) {
                testChecklist = DatabaseConnectionTesterForCloudStorage.createForS3(utils, validator).test(connectionInfo);
                return testChecklist;
            } else {
                // Caught just below, so an unknown type yields a null checklist instead of an
                // error for the caller.
                throw new LordeTiaException("No tester found for " + connectionInfo.getType());
            }
        } catch (Exception e) {
            // Logged at info level and swallowed; the caller sees only the null return.
            logger.info("Test of database connection ended up with an exception: {}", e.getMessage(), e);
        } finally {
            // createDataSource always returns this wrapper around a c3p0 pool, so the pool is
            // closed for every type except the local directory, where dataSource stays null.
            if (dataSource instanceof DelegatingDataSource
                    && ((DelegatingDataSource) dataSource).getTargetDataSource() instanceof ComboPooledDataSource) {
                ((ComboPooledDataSource) ((DelegatingDataSource) dataSource).getTargetDataSource()).close();
            }
        }

        return testChecklist;
    }

    /**
     * Finds the stored endpoint for the form. Without mirror databases or a type it returns empty;
     * an explicit database id picks that endpoint; otherwise it picks the primary database or
     * file-system endpoint, depending on the type. The stored info is returned only when its type
     * equals the form's.
     */
    private Optional<MirrorDbInfo> getFileSystemDbInfo(DatabaseConnectionInfo connectionInfo) {
        if (mirrorDatabases.totalCount() == 0 || !StringUtilsExtension.hasLength(connectionInfo.getType())) {
            return Optional.empty();
        }

        Long mirrorDbId;
        if (connectionInfo.getDatabaseId() != null && !connectionInfo.getDatabaseId().isEmpty()) {
            // A non-numeric id throws NumberFormatException here, which test catches and turns
            // into a null result.
            mirrorDbId = Long.valueOf(connectionInfo.getDatabaseId());
        } else {
            if (DatabaseType.isDatabase(connectionInfo.getTypeEnum().toDatabaseType())) {
                mirrorDbId = mirrorDatabases.findPrimaryDatabaseEndpointId();
            } else {
                mirrorDbId = mirrorDatabases.findPrimaryFileSystemEndpointId();
            }
        }

        DatabaseType databaseType = connectionInfo.getTypeEnum().toDatabaseType();
        MirrorDbInfo mirrorDbInfo = mirrorDatabases.findByMirrorDbId(mirrorDbId).info();

        // Example: a SYNAPSE form with no id takes the primary database endpoint; if that endpoint
        // is stored as MSSQL, the result is empty.
        if (mirrorDbInfo.type() != databaseType) {
            return Optional.empty();
        }

        return Optional.of(mirrorDbInfo);
    }

    /**
     * Any failure while configuring the pool is wrapped in LordeTiaException.
     */
    private DataSource createDataSource(DatabaseConnectionInfo connectionInfo, String jdbcUrl) throws DatabaseConnectionTesterDbException {
        String dbTypeCode = connectionInfo.getTypeEnum().toDatabaseType().getCode();
        // The driver is chosen from the type code together with the form's driver choice, so one
        // engine type can map to several drivers.
        DatabaseDriver databaseDriver = DatabaseDriver.find(dbTypeCode, connectionInfo.getDatabaseDriver());

        logger.info("Creating a data source for mirror database. Database engine: {} (driver: {})",
                connectionInfo.getType(),
                databaseDriver.getDriverInfo());

        ComboPooledDataSource dataSource = new ComboPooledDataSource();
        // One acquire attempt with a one-second retry delay, so a bad connection fails the test
        // quickly instead of retrying for long.
        dataSource.setAcquireRetryAttempts(1);
        dataSource.setAcquireRetryDelay(1000);
        try {
            dataSource.setDriverClass(getDriverClass(connectionInfo));
            dataSource.setJdbcUrl(jdbcUrl);
            // This user is overwritten when Fabric warehouse signs in with OAuth.
            dataSource.setUser(new DatabaseJdbcHelper().getUser(connectionInfo.getType().toLowerCase(), connectionInfo.getUsername()));
            // Only one credential branch applies, in this order: Fabric OAuth uses the Azure
            // client id and secret, Snowflake key pair sets driver properties and no password,
            // Snowflake PAT goes in as the password, and anything else uses the form's password.
            if (authFabricWarehouseWithOAuth(connectionInfo)) {
                dataSource.setUser(connectionInfo.getAzureClientId());
                dataSource.setPassword(connectionInfo.getAzureClientSecret());
            } else if (authSnowflakeWithKeyPair(connectionInfo, databaseDriver)) {
                // The properties are read, extended and set back so the pool passes the key file
                // and its password to the driver.
                Properties properties = dataSource.getProperties();
                properties.put(SFSessionProperty.PRIVATE_KEY_FILE.getPropertyKey(), connectionInfo.getSnowflakePrivateKeyFile());
                properties.put(SFSessionProperty.PRIVATE_KEY_PWD.getPropertyKey(), connectionInfo.getSnowflakePrivateKeyFilePassword());
                dataSource.setProperties(properties);
            } else if (authSnowflakeWithPat(connectionInfo, databaseDriver)) {
                dataSource.setPassword(connectionInfo.getSnowflakePat());
            } else {
                dataSource.setPassword(connectionInfo.getPassword());
            }

            // The connection customizer is installed only for the Snowflake driver, and only when
            // mirror.snowflake.setQueryFormat is true.
            if (databaseDriver == DatabaseDriver.SNOWFLAKE && env.isPresent()
                    && env.get().getProperty("mirror.snowflake.setQueryFormat", Boolean.class, false)) {
                dataSource.setConnectionCustomizerClassName(SnowflakeQueryFormatConnectionCustomizer.class.getCanonicalName());
            }

            if (JdbcHttpProxyConnectSupport.isSupported(databaseDriver)) {
                // HTTP CONNECT tunnelling is off unless the driver-specific property is true.
                boolean useHttpConnectProxy = env.isPresent() && env.get().getProperty(JdbcHttpProxyConnectSupport.propertyName(databaseDriver), Boolean.class, false);
                ProxyImpl proxy = new ProxyImpl(connectionInfo.isProxyEnabled(),
                        connectionInfo.getProxyHost(),
                        NumberUtils.isCreatable(connectionInfo.getProxyPort()) ? Integer.valueOf(connectionInfo.getProxyPort()) : null,
                        connectionInfo.getProxyUser(),
                        connectionInfo.getProxyPassword());

                Properties properties = dataSource.getProperties();
                JdbcHttpProxyConnectSupport.applyIfRequested(properties, databaseDriver, proxy, useHttpConnectProxy);
                dataSource.setProperties(properties);
            }

            // c3p0 answers a checkout that comes while it still handles the previous step's failed
            // acquisition with "the factory or source appears to be down", which holds no driver
            // error: the checkout is asked again, and a failure without a cause gets the pool's last
            // acquisition failure (the driver's refusal) as its cause, which the testers read.
            return new DelegatingDataSource(dataSource) {
                @Override
                public Connection getConnection() throws SQLException {
                    try {
                        return super.getConnection();
                    } catch (SQLException e) {
                        // Only the pool's "appears to be down" failure earns the second checkout;
                        // any other failure is rethrown at once.
                        if (!ExceptionUtils.getRootCauseMessage(e).contains("appears to be down")) {
                            throw e;
                        }
                    }
                    try {
                        return super.getConnection();
                    } catch (SQLException e) {
                        Throwable root = ExceptionUtils.getRootCause(e);
                        Throwable lastFailure = dataSource.getLastAcquisitionFailureDefaultUser();
                        // The cause is attached only when the root has none and is not already the
                        // last failure, so no throwable becomes its own cause.
                        if (lastFailure != null && root != lastFailure && root.getCause() == null) {
                            root.initCause(lastFailure);
                        }
                        throw e;
                    }
                }
            };
        } catch (Exception e) {
            // Closing the half-configured pool keeps a failed setup from leaving its threads
            // running.
            dataSource.close();
            throw new LordeTiaException("Failed to create dataSource.", e);
        }
    }

    /**
     * A null or unknown authentication choice gives false, since equals is called on the
     * constant's code.
     */
    private boolean authSnowflakeWithKeyPair(DatabaseConnectionInfo connectionInfo, DatabaseDriver databaseDriver) {
        return databaseDriver == DatabaseDriver.SNOWFLAKE
                && SnowflakeAuthenticationChoice.KEY_PAIR.getCode().equals(connectionInfo.getSnowflakeAuthenticationChoice());
    }

    /**
     * Same check as the key-pair one, but for the personal access token choice; both need the
     * Snowflake driver.
     */
    private boolean authSnowflakeWithPat(DatabaseConnectionInfo connectionInfo, DatabaseDriver databaseDriver) {
        return databaseDriver == DatabaseDriver.SNOWFLAKE
                && SnowflakeAuthenticationChoice.PAT.getCode().equals(connectionInfo.getSnowflakeAuthenticationChoice());
    }

    /**
     * Keyed on the form type rather than the driver, with the choice compared as a code string.
     */
    private boolean authFabricWarehouseWithOAuth(DatabaseConnectionInfo connectionInfo) {
        return connectionInfo.getTypeEnum() == FormDatabaseType.FABRIC_WAREHOUSE
                && AzureAuthenticationChoice.OAUTH.getCode().equals(connectionInfo.getFabricAuthenticationChoice());
    }

    /**
     * Returns null when the property is null or empty, or when its upper-cased value names no
     * AzureAuthenticationChoice constant.
     */
    private AzureAuthenticationChoice getFabricAuthenticationChoice(DynamicDatabaseProperties dynamicDatabaseProperties) {
        final String value = dynamicDatabaseProperties.getProperty("mirror.fabric_warehouse.authenticationChoice");
        if (value == null || value.isEmpty()) {
            return null;
        }
        return EnumUtils.getEnum(AzureAuthenticationChoice.class, value.toUpperCase());
    }

    /**
     * Changes the passed connection info as it goes: the proxy port becomes "0" if it is not a
     * number, and the JDBC URL params are replaced with their tweaked form.
     */
    private String createJdbcUrl(DatabaseConnectionInfo connectionInfo) {
        String dbTypeCode = connectionInfo.getTypeEnum().toDatabaseType().getCode();
        DatabaseDriver databaseDriver = DatabaseDriver.find(dbTypeCode, connectionInfo.getDatabaseDriver());

        logger.info("Creating JDBC URL for mirror database. Database engine: {} (driver: {})",
                connectionInfo.getType(),
                databaseDriver.getDriverInfo());

        if (!NumberUtils.isCreatable(connectionInfo.getProxyPort())) {
            // Required because the proxy below parses the port with Integer.valueOf, which would
            // throw on a non-numeric value.
            connectionInfo.setProxyPort("0");
        }

        // With null params nothing is tweaked, and the URL is the template result alone.
        if (connectionInfo.getJdbcUrlParams() != null) {
            Optional<AzureAuthenticationChoice> azureAuthenticationChoice = Optional.empty();
            // Only Fabric warehouse and Synapse carry an Azure authentication choice, each read
            // from its own form field; every other driver passes empty.
            if (databaseDriver.getDatabaseType() == DatabaseType.FABRIC_WAREHOUSE) {
                azureAuthenticationChoice = AzureAuthenticationChoice.fromString(connectionInfo.getFabricAuthenticationChoice());
            } else if (databaseDriver.getDatabaseType() == DatabaseType.SYNAPSE) {
                azureAuthenticationChoice = AzureAuthenticationChoice.fromString(connectionInfo.getAzureAuthenticationChoice());
            }

            ProxyImpl proxy = new ProxyImpl(connectionInfo.isProxyEnabled(),
                    connectionInfo.getProxyHost(),
                    Integer.valueOf(connectionInfo.getProxyPort()),
                    connectionInfo.getProxyUser(),
                    connectionInfo.getProxyPassword());
            if (databaseDriver.getDatabaseType() == DatabaseType.FABRIC_WAREHOUSE) {
                // For Fabric warehouse the same proxy is also set up for the Entra login.
                EntraLoginProxySupport.configure(proxy);
            }

            String jdbcUrlParams = new DatabaseJdbcHelper().tweakJdbcUrlParams(
                    databaseDriver,
                    connectionInfo.getUsername(),
                    connectionInfo.getJdbcUrlParams(),
                    Optional.of(true),
                    Optional.empty(),
                    connectionInfo.getSchema(),
                    connectionInfo.getDatabase(),
                    connectionInfo.getWarehouse(),
                    proxy,
                    applicationName,
                    SnowflakeAuthenticationChoice.fromString(connectionInfo.getSnowflakeAuthenticationChoice()),
                    azureAuthenticationChoice,
                    false,
                    DatabaseJdbcHelper.DatabaseType.MIRROR);

            // A non-blank stored encryption must name an Encryption constant, or valueOf throws; a
            // blank one falls back to the driver's default.
            Encryption currentEncryption = StringUtils.isNotBlank(connectionInfo.getCurrentEncryption())
                    ? Encryption.valueOf(connectionInfo.getCurrentEncryption())
                    : databaseDriver.getDefaultEncryption();
            Encryption encryption = UseSsl.toEncryption(connectionInfo.getUseSsl(), currentEncryption, databaseDriver.getDefaultEncryption());

            // SSL settings are applied after the other tweaks, on the already tweaked params.
            jdbcUrlParams = new JdbcUrlParamsSslCustomizer().tweakJdbcUrlParams(databaseDriver, Optional.of(encryption), jdbcUrlParams);
            connectionInfo.setJdbcUrlParams(jdbcUrlParams);
        }

        String jdbcUrl = new JdbcUrlTemplate().getUrl(connectionInfo);
        logger.info("Creating data source: {}", jdbcUrl);
        logger.info("JDBC URL params: {}", connectionInfo.getJdbcUrlParams());

        // Template URL and params are joined with nothing between them, so the params must carry
        // their own separator; null params add "".
        return jdbcUrl + (connectionInfo.getJdbcUrlParams() == null ? "" : connectionInfo.getJdbcUrlParams());
    }

    private String getDriverClass(DatabaseConnectionInfo connectionInfo) {
        Map<DatabaseDriver, String> driverClasses = databaseInfoProvider.getDriverClasses();
        String dbTypeCode = connectionInfo.getTypeEnum().toDatabaseType().getCode();
        // Returns null when the provider has no class for the selected driver.
        return driverClasses.get(DatabaseDriver.find(dbTypeCode, connectionInfo.getDatabaseDriver()));
    }

    public void setWebMessageAccessor(WebMessageAccessor webMessageAccessor) {
        this.webMessageAccessor = webMessageAccessor;
    }

    public void setDatabaseInfoProvider(DatabaseInfoProvider databaseInfoProvider) {
        this.databaseInfoProvider = databaseInfoProvider;
    }

    public void setDatabaseValidatorProvider(DatabaseValidatorProvider databaseValidatorProvider) {
        this.databaseValidatorProvider = databaseValidatorProvider;
    }

    public void setMirrorDatabases(MirrorDatabases mirrorDatabases) {
        this.mirrorDatabases = mirrorDatabases;
    }

    public void setEnv(Environment env) {
        // A null Environment becomes an empty Optional, the same state as when none is injected.
        this.env = Optional.ofNullable(env);
    }
}
