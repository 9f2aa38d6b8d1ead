/*
 * Mutable holder of the settings used to test a database endpoint: server and port style fields, a
 * connection string, proxy settings, and credentials for Azure, S3, GCP and Snowflake. Most values
 * are kept as raw strings and converted only on request: databaseId to a Long, type and
 * endpointType to enums, and useSsl to an Encryption choice. Reading the account name can rewrite
 * that field for Snowflake types. An instance is what DatabaseConnectionTester.test receives.
 */
package com.lordeTia.web.wizard.datatest;

import com.lordeTia.database.Encryption;
import com.lordeTia.domain.database.EndpointType;
import com.lordeTia.util.ToStringUtils;
import com.lordeTia.web.settings.form.AbstractEndpointForm;
import com.lordeTia.web.wizard.form.FormDatabaseType;

import java.util.Optional;

public class DatabaseConnectionInfo {
    /**
     * Kept as text; parseDatabaseIdAsLong treats both null and empty as having no id.
     */
    private String databaseId;
    private String endpointAlias;
    /**
     * Holds a FormDatabaseType constant name; getTypeEnum and getAccountName depend on it matching
     * exactly.
     */
    private String type;
    /**
     * Holds an EndpointType constant name, converted by getEndpointTypeEnum.
     */
    private String endpointType;
    private String databaseDriver;
    private String server;
    private String port;
    private String database;
    private String warehouse;
    private String service;
    private String sid;
    /**
     * A primitive, so it is false until set; it is independent of the individual server fields.
     */
    private boolean useConnectionString;
    private String connectionString;
    private String schema;
    private String instance;
    private String username;
    private String password;
    private String jdbcUrlParams;
    /**
     * Null until setUseSsl is called. After that it is always true or false, because the setter
     * parses text into a primitive result.
     */
    private Boolean useSsl;
    private String useUnicode;
    /**
     * Normalized lazily by getAccountName rather than in the setter, so the stored value may still
     * be raw.
     */
    private String accountName; //snowflake
    /**
     * A primitive flag, false by default; the proxy host, port and credentials are stored
     * regardless of it.
     */
    private boolean proxyEnabled;
    private String proxyHost;
    private String proxyPort;
    private String proxyUser;
    private String proxyPassword;
    /**
     * The authentication-choice strings for Azure, Fabric, S3 and Snowflake are stored as given
     * and are not interpreted anywhere in this class.
     */
    private String azureAuthenticationChoice;
    private String fabricAuthenticationChoice;
    private String azureAccountName;
    private String azureAccountKey;
    private String azureClientId;
    private String azureClientSecret;
    private String azureSasToken;
    private String azureContainerName;
    private String azureManagedIdentityClientId;
    private String azureTenantId;
    private String azureWorkspace;
    private String azureWorkspaceId;
    private String azureLakehouse;
    private String azureLakehouseId;
    private String azureLakehouseDir;
    private String s3AuthenticationChoice;
    private String s3AccessKey;
    private String s3SecretKey;
    private String s3BucketName;
    private String s3Region;
    private String gcpBucketName;
    private String gcpServiceAccountKey;
    private String snowflakeAuthenticationChoice;
    private String snowflakeTableType;
    private String snowflakePrivateKeyFile;
    private String snowflakePrivateKeyFilePassword;
    private String snowflakePat;
    /**
     * Kept as text and not consulted by getEncryption, which looks only at useSsl.
     */
    private String currentEncryption;
    private String directory;


    public String getDatabaseId() {
        return databaseId;
    }

    /**
     * Example: "42" gives Optional.of(42L), and null or "" gives empty. Long.parseLong does not
     * trim, so " 42" or "abc" throws NumberFormatException.
     */
    public Optional<Long> parseDatabaseIdAsLong() {
        if (databaseId != null && !databaseId.isEmpty()) {
            return Optional.of(Long.parseLong(databaseId));
        }
        return Optional.empty();
    }

    public void setDatabaseId(String databaseId) {
        this.databaseId = databaseId;
    }

    public String getEndpointAlias() {
        return endpointAlias;
    }

    public void setEndpointAlias(String endpointAlias) {
        this.endpointAlias = endpointAlias;
    }

    public String getType() {
        return type;
    }

    /**
     * Enum.valueOf needs the exact, case-sensitive constant name. A null type gives null, and an
     * unknown name throws IllegalArgumentException.
     */
    public FormDatabaseType getTypeEnum() {
        return type == null ? null : FormDatabaseType.valueOf(type);
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getEndpointType() {
        return endpointType;
    }

    /**
     * There is no null guard here, unlike getTypeEnum. A null endpointType makes Enum.valueOf
     * throw NullPointerException, and an unknown name throws IllegalArgumentException.
     */
    public EndpointType getEndpointTypeEnum() {
        return EndpointType.valueOf(endpointType);
    }

    public void setEndpointType(String endpointType) {
        this.endpointType = endpointType;
    }

    public String getDatabaseDriver() {
        return databaseDriver;
    }

    public void setDatabaseDriver(String databaseDriver) {
        this.databaseDriver = databaseDriver;
    }

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getDatabase() {
        return database;
    }

    public void setDatabase(String database) {
        this.database = database;
    }

    public String getWarehouse() {
        return warehouse;
    }

    public void setWarehouse(String warehouse) {
        this.warehouse = warehouse;
    }

    public String getService() {
        return service;
    }

    public void setService(String service) {
        this.service = service;
    }

    public String getSid() {
        return sid;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public boolean isUseConnectionString() {
        return useConnectionString;
    }
    
    public void setUseConnectionString(boolean useConnectionString) {
        this.useConnectionString = useConnectionString;
    }
    
    public String getConnectionString() {    
        return connectionString;
    }
    
    public void setConnectionString(String connectionString) {
        this.connectionString = connectionString;
    }
    
    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getSchema() {
        return schema;
    }

    public void setSchema(String schema) {
        this.schema = schema;
    }

    public String getInstance() {
        return instance;
    }

    public void setInstance(String instance) {
        this.instance = instance;
    }

    public String getJdbcUrlParams() {
        return jdbcUrlParams;
    }

    public void setJdbcUrlParams(String jdbcUrlParams) {
        this.jdbcUrlParams = jdbcUrlParams;
    }

    /**
     * Returns the boxed value, so callers must allow for null when the setter was never called.
     */
    public Boolean getUseSsl() {
        return useSsl;
    }
    
    /**
     * Boolean.parseBoolean yields true only for "true", ignoring case. "yes", "1" and null all
     * give false.
     */
    public void setUseSsl(String useSsl) {
        this.useSsl = Boolean.parseBoolean(useSsl);
    }
    
    /**
     * SSL wins only when useSsl is explicitly true. Otherwise the caller's default is returned, so
     * null and false behave the same way. Example: useSsl=false with default X returns X.
     */
    public Encryption getEncryption(Encryption defaultEncryption) {
        return useSsl != null && useSsl ? Encryption.SSL : defaultEncryption;
    }

    public String getUseUnicode() {
        return useUnicode;
    }

    public void setUseUnicode(String useUnicode) {
        this.useUnicode = useUnicode;
    }

    public String getAccountName() {
        // When the type is SNOWFLAKE, the normalized value is written back into the field on every
        // call, so this getter changes state. An unrecognized type name throws
        // IllegalArgumentException from getTypeEnum.
        if (type != null && getTypeEnum() == FormDatabaseType.SNOWFLAKE) {
            accountName = AbstractEndpointForm.normalizeSnowflakeAccount(accountName);
        }
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public boolean isProxyEnabled() {
        return proxyEnabled;
    }

    public void setProxyEnabled(boolean proxyEnabled) {
        this.proxyEnabled = proxyEnabled;
    }

    public String getProxyHost() {
        return proxyHost;
    }

    public void setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
    }

    public String getProxyPort() {
        return proxyPort;
    }

    public void setProxyPort(String proxyPort) {
        this.proxyPort = proxyPort;
    }

    public String getProxyUser() {
        return proxyUser;
    }

    public void setProxyUser(String proxyUser) {
        this.proxyUser = proxyUser;
    }

    public String getProxyPassword() {
        return proxyPassword;
    }

    public void setProxyPassword(String proxyPassword) {
        this.proxyPassword = proxyPassword;
    }

    public String getAzureAuthenticationChoice() {
        return azureAuthenticationChoice;
    }

    public void setAzureAuthenticationChoice(String azureAuthenticationChoice) {
        this.azureAuthenticationChoice = azureAuthenticationChoice;
    }

    public String getFabricAuthenticationChoice() {
        return fabricAuthenticationChoice;
    }

    public void setFabricAuthenticationChoice(String fabricAuthenticationChoice) {
        this.fabricAuthenticationChoice = fabricAuthenticationChoice;
    }

    public String getAzureAccountName() {
        return azureAccountName;
    }

    public void setAzureAccountName(String azureAccountName) {
        this.azureAccountName = azureAccountName;
    }

    public String getAzureAccountKey() {
        return azureAccountKey;
    }

    public void setAzureAccountKey(String azureAccountKey) {
        this.azureAccountKey = azureAccountKey;
    }

    public String getAzureSasToken() {
        return azureSasToken;
    }

    public void setAzureSasToken(String azureSasToken) {
        this.azureSasToken = azureSasToken;
    }

    public String getAzureClientId() {
        return azureClientId;
    }

    public void setAzureClientId(String azureClientId) {
        this.azureClientId = azureClientId;
    }

    public String getAzureClientSecret() {
        return azureClientSecret;
    }

    public void setAzureClientSecret(String azureClientSecret) {
        this.azureClientSecret = azureClientSecret;
    }

    public String getAzureContainerName() {
        return azureContainerName;
    }

    public void setAzureContainerName(String azureContainerName) {
        this.azureContainerName = azureContainerName;
    }

    public String getAzureManagedIdentityClientId() {
        return azureManagedIdentityClientId;
    }

    public void setAzureManagedIdentityClientId(String azureManagedIdentityClientId) {
        this.azureManagedIdentityClientId = azureManagedIdentityClientId;
    }

    public String getAzureWorkspace() {
        return azureWorkspace;
    }

    public void setAzureWorkspace(String azureWorkspace) {
        this.azureWorkspace = azureWorkspace;
    }

    public String getAzureWorkspaceId() {
        return azureWorkspaceId;
    }

    public void setAzureWorkspaceId(String azureWorkspaceId) {
        this.azureWorkspaceId = azureWorkspaceId;
    }

    public String getAzureTenantId() {
        return azureTenantId;
    }

    public void setAzureTenantId(String azureTenantId) {
        this.azureTenantId = azureTenantId;
    }

    public String getAzureLakehouse() {
        return azureLakehouse;
    }

    public void setAzureLakehouse(String azureLakehouse) {
        this.azureLakehouse = azureLakehouse;
    }

    public String getAzureLakehouseId() {
        return azureLakehouseId;
    }

    public void setAzureLakehouseId(String azureLakehouseId) {
        this.azureLakehouseId = azureLakehouseId;
    }

    public String getAzureLakehouseDir() {
        return azureLakehouseDir;
    }

    public void setAzureLakehouseDir(String azureLakehouseDir) {
        this.azureLakehouseDir = azureLakehouseDir;
    }

    public String getS3AuthenticationChoice() {
        return s3AuthenticationChoice;
    }

    public void setS3AuthenticationChoice(String s3AuthenticationChoice) {
        this.s3AuthenticationChoice = s3AuthenticationChoice;
    }

    public String getS3AccessKey() {
        return s3AccessKey;
    }

    public void setS3AccessKey(String s3AccessKey) {
        this.s3AccessKey = s3AccessKey;
    }

    public String getS3SecretKey() {
        return s3SecretKey;
    }

    public void setS3SecretKey(String s3SecretKey) {
        this.s3SecretKey = s3SecretKey;
    }

    public String getS3BucketName() {
        return s3BucketName;
    }

    public void setS3BucketName(String s3BucketName) {
        this.s3BucketName = s3BucketName;
    }

    public String getS3Region() {
        return s3Region;
    }

    public void setS3Region(String s3Region) {
        this.s3Region = s3Region;
    }

    public String getGcpBucketName() {
        return gcpBucketName;
    }

    public void setGcpBucketName(String gcpBucketName) {
        this.gcpBucketName = gcpBucketName;
    }

    public String getGcpServiceAccountKey() {
        return gcpServiceAccountKey;
    }

    public void setGcpServiceAccountKey(String gcpServiceAccountKey) {
        this.gcpServiceAccountKey = gcpServiceAccountKey;
    }

    public String getSnowflakeAuthenticationChoice() {
        return snowflakeAuthenticationChoice;
    }

    public void setSnowflakeAuthenticationChoice(String snowflakeAuthenticationChoice) {
        this.snowflakeAuthenticationChoice = snowflakeAuthenticationChoice;
    }

    public String getSnowflakeTableType() {
        return snowflakeTableType;
    }

    public void setSnowflakeTableType(String snowflakeTableType) {
        this.snowflakeTableType = snowflakeTableType;
    }

    public String getSnowflakePrivateKeyFile() {
        return snowflakePrivateKeyFile;
    }

    public void setSnowflakePrivateKeyFile(String snowflakePrivateKeyFile) {
        this.snowflakePrivateKeyFile = snowflakePrivateKeyFile;
    }

    public String getSnowflakePrivateKeyFilePassword() {
        return snowflakePrivateKeyFilePassword;
    }

    public void setSnowflakePrivateKeyFilePassword(String snowflakePrivateKeyFilePassword) {
        this.snowflakePrivateKeyFilePassword = snowflakePrivateKeyFilePassword;
    }

    public String getSnowflakePat() {
        return snowflakePat;
    }

    public void setSnowflakePat(String snowflakePat) {
        this.snowflakePat = snowflakePat;
    }

    public String getCurrentEncryption() {
        return currentEncryption;
    }

    public void setCurrentEncryption(String currentEncryption) {
        this.currentEncryption = currentEncryption;
    }

    public String getDirectory() {
        return directory;
    }

    public void setDirectory(String directory) {
        this.directory = directory;
    }

    /**
     * password and gcpServiceAccountKey go through hidePassword; proxy, Azure, S3 and Snowflake
     * credentials are left out entirely. accountName is read from the field directly, so it
     * appears normalized only if getAccountName was called first.
     */
    @Override
    public String toString() {
        return "DatabaseConnectionInfo [type=" + type +", endpointType=" + endpointType + ", driver=" + databaseDriver +
            ", server=" + server + ", port=" + port + ", database=" + database + ", service=" + service + ", sid=" + sid + 
            ", useConnectionString=" + useConnectionString + ", connectionString=" + connectionString + ", username=" + username + 
            ", password=" + ToStringUtils.hidePassword(password) + ", schema=" + schema + ", instance=" + instance +
            ", accountName=" + accountName + ", useSSL=" + useSsl + ", jdbcUrlParams=" + jdbcUrlParams +
            ", gcpBucketName=" + gcpBucketName + ", gcpServiceAccountKey" + ToStringUtils.hidePassword(gcpServiceAccountKey) +
            ", directory="  + directory +
            ", databaseId="  + databaseId + ", endpointAlias="  + endpointAlias + "]"; 
    }
}
