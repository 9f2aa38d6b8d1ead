/*
 * Holds the values of one endpoint settings form: the selected FormDatabaseType, connection
 * details such as server, port, credentials and connection string, authentication choices and keys
 * for Azure, S3, GCP and Snowflake, optional proxy settings, and bookkeeping such as the database
 * id and the in-use and default flags. Most members are plain accessors over private fields. A few
 * do more: getAccountName rewrites a Snowflake account value in place, getDatabaseDriver derives a
 * driver when none was set, and setProxyEnabled and setSnowflakeTableType map null to a default.
 * copyTo moves the whole state into another form, and isUndefined reports whether a type has been
 * chosen yet.
 */
package com.lordeTia.web.settings.form;

import com.lordeTia.database.DatabaseDriver;
import com.lordeTia.database.DatabaseType;
import com.lordeTia.database.jdbc.driver.snowflake.SnowflakeAuthenticationChoice;
import com.lordeTia.database.jdbc.driver.snowflake.SnowflakeTableType;
import com.lordeTia.domain.database.EndpointType;
import com.lordeTia.web.wizard.form.AzureAuthenticationChoice;
import com.lordeTia.web.wizard.form.FormDatabaseType;
import com.lordeTia.web.wizard.form.OracleConnectionChoice;
import com.lordeTia.web.wizard.form.S3AuthenticationChoice;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractEndpointForm {

  /**
   * Choice list of form database types. It is written by setAvailableDatabases but read through
   * getTypes, so the two accessors do not share a property name, and copyTo gives the target its
   * own copy of it.
   */
  private List<FormDatabaseType> availableDatabases;

  private Long databaseId;
  private boolean isDatabaseInUse;
  private boolean isDefaultDatabase;

  private EndpointType endpointType;
  private FormDatabaseType type;
  private String endpointAlias;
  private DatabaseDriver databaseDriver;

  private String server;
  private String port;
  private String database;
  private String warehouse;
  private OracleConnectionChoice oracleConnectionChoice;
  private String service;
  private String sid;
  private boolean useConnectionString;
  private String connectionString;
  private String schema;
  private String instance;
  private String username;
  private String password;
  private String snowflakePat;

  /**
   * These are boxed flags. Unlike the primitive booleans in this class, they stay null until a
   * setter is called, and their getters pass null through unchanged.
   */
  private Boolean quoteIdentifiers;
  private Boolean useSsl;
  private Boolean useUnicode;

  private String accountName;

  private AzureAuthenticationChoice azureAuthenticationChoice;
  private AzureAuthenticationChoice fabricAuthenticationChoice;
  private String azureAccountName;
  private String azureAccountKey;
  private String azureSasToken;
  private String azureClientId;
  private String azureClientSecret;
  private String azureContainerName;
  private String azureTenantId;
  private String azureWorkspace;
  private String azureWorkspaceId;
  private String azureLakehouse;
  private String azureLakehouseId;
  private String azureLakehouseDir;
  private String azureManagedIdentityClientId;

  private S3AuthenticationChoice s3AuthenticationChoice;
  private String s3AccessKey;
  private String s3SecretKey;
  private String s3BucketName;
  private String s3Region;

  private String gcpBucketName;
  private String gcpServiceAccountKey;

  private SnowflakeAuthenticationChoice snowflakeAuthenticationChoice;
  private SnowflakeTableType snowflakeTableType = SnowflakeTableType.STANDARD; // Default is STANDARD
  private String snowflakePrivateKeyFile;
  private String snowflakePrivateKeyFilePassword;

  /**
   * Being a primitive, this flag makes a new form default to no proxy. The other proxy values are
   * kept separately, and clearProxy blanks them without touching this flag.
   */
  private boolean proxyEnabled;
  private String proxyHost;
  private String proxyPort;
  private String proxyUsername;
  private String proxyPassword;

  private String currentEncryption;

  private String directory;

  /**
   * Returns the instance stored by setAvailableDatabases itself, not a copy, or null if that
   * setter was never called.
   */
  public List<FormDatabaseType> getTypes() {
    return availableDatabases;
  }

  public void setAvailableDatabases(List<FormDatabaseType> availableDatabases) {
    this.availableDatabases = availableDatabases;
  }

  /**
   * Nulls host, port, username and password but leaves proxyEnabled as it is, so turning the proxy
   * off also takes setProxyEnabled(false).
   */
  public void clearProxy() {
    proxyHost = null;
    proxyPort = null;
    proxyUsername = null;
    proxyPassword = null;
  }

  public Long getDatabaseId() {
    return databaseId;
  }

  public void setDatabaseId(Long databaseId) {
    this.databaseId = databaseId;
  }

  /**
   * With the is-prefix inside the getter and setter names, the bean property these accessors form
   * is isDatabaseInUse rather than databaseInUse; the same holds for isDefaultDatabase below.
   */
  public boolean getIsDatabaseInUse() {
    return isDatabaseInUse;
  }

  public void setIsDatabaseInUse(boolean isDatabaseInUse) {
    this.isDatabaseInUse = isDatabaseInUse;
  }

  public boolean getIsDefaultDatabase() {
    return isDefaultDatabase;
  }

  public void setIsDefaultDatabase(boolean isDefaultDatabase) {
    this.isDefaultDatabase = isDefaultDatabase;
  }

  public EndpointType getEndpointType() {
    return endpointType;
  }

  public void setEndpointType(EndpointType endpointType) {
    this.endpointType = endpointType;
  }

  public FormDatabaseType getType() {
    return type;
  }

  public void setType(FormDatabaseType type) {
    this.type = type;
  }

  public String getEndpointAlias() {
    return endpointAlias;
  }

  public void setEndpointAlias(String endpointAlias) {
    this.endpointAlias = endpointAlias;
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

  public OracleConnectionChoice getOracleConnectionChoice() {
    return oracleConnectionChoice;
  }

  public void setOracleConnectionChoice(OracleConnectionChoice oracleConnectionChoice) {
    this.oracleConnectionChoice = oracleConnectionChoice;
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

  public Boolean getQuoteIdentifiers() {
    return quoteIdentifiers;
  }

  /**
   * Reads the same field as getQuoteIdentifiers and can likewise return null.
   */
  public Boolean isQuoteIdentifiers() {
    return quoteIdentifiers;
  }

  public void setQuoteIdentifiers(Boolean quoteIdentifiers) {
    this.quoteIdentifiers = quoteIdentifiers;
  }

  public Boolean getUseSsl() {
    return useSsl;
  }

  public void setUseSsl(Boolean useSsl) {
    this.useSsl = useSsl;
  }

  public Boolean getUseUnicode() {
    return useUnicode;
  }

  public void setUseUnicode(Boolean useUnicode) {
    this.useUnicode = useUnicode;
  }

  /**
   * For the Snowflake type this getter has a side effect: the normalized value is written back
   * into accountName, so later reads and copyTo see the short form. For any other type, including
   * null, the stored value is returned untouched. copyTo reads the field directly, so a form whose
   * getter was never called hands over the raw input.
   */
  public String getAccountName() {
    if (type == FormDatabaseType.SNOWFLAKE) {
      accountName = normalizeSnowflakeAccount(accountName);
    }
    return accountName;
  }

  public void setAccountName(String accountName) {
    this.accountName = accountName;
  }

  /**
   * Reduces a pasted Snowflake address to the bare account part and returns any other value
   * unchanged; null passes straight through.
   */
  public static String normalizeSnowflakeAccount(String accountName) {
    String normalized = accountName;
    if (
        accountName != null && (
            accountName.matches("\\s*https://.*") ||
                accountName.matches("\\s*.*\\.snowflakecomputing\\.com.*")
        )
    ) {
      normalized = accountName.trim()
          .replaceFirst("https://", "")
          .replaceFirst(".snowflakecomputing\\.com.*", "");
    }
    return normalized;
  }

  public boolean isProxyEnabled() {
    return proxyEnabled;
  }

  /**
   * Takes a boxed Boolean so that a missing value (null) is stored as false instead of failing on
   * unboxing.
   */
  public void setProxyEnabled(Boolean proxyEnabled) {
    this.proxyEnabled = Boolean.TRUE.equals(proxyEnabled);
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

  public String getProxyUsername() {
    return proxyUsername;
  }

  public void setProxyUsername(String proxyUsername) {
    this.proxyUsername = proxyUsername;
  }

  public String getProxyPassword() {
    return proxyPassword;
  }

  public void setProxyPassword(String proxyPassword) {
    this.proxyPassword = proxyPassword;
  }

  public AzureAuthenticationChoice getAzureAuthenticationChoice() {
    return azureAuthenticationChoice;
  }

  public void setAzureAuthenticationChoice(AzureAuthenticationChoice azureAuthenticationChoice) {
    this.azureAuthenticationChoice = azureAuthenticationChoice;
  }

  public AzureAuthenticationChoice getFabricAuthenticationChoice() {
    return fabricAuthenticationChoice;
  }

  public void setFabricAuthenticationChoice(AzureAuthenticationChoice fabricAuthenticationChoice) {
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

  public String getAzureTenantId() {
    return azureTenantId;
  }

  public void setAzureTenantId(String azureTenantId) {
    this.azureTenantId = azureTenantId;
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

  public String getAzureManagedIdentityClientId() {
    return azureManagedIdentityClientId;
  }

  public void setAzureManagedIdentityClientId(String azureManagedIdentityClientId) {
    this.azureManagedIdentityClientId = azureManagedIdentityClientId;
  }

  public S3AuthenticationChoice getS3AuthenticationChoice() {
    return s3AuthenticationChoice;
  }

  public void setS3AuthenticationChoice(S3AuthenticationChoice s3AuthenticationChoice) {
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

  /**
   * Resolves the driver in priority order. An explicitly set driver comes first; with no type
   * chosen the result is H2; a type that DatabaseType.requiresDbConnection rejects gets null; any
   * other type gets a lookup by its database code.
   */
  public DatabaseDriver getDatabaseDriver() {
    if (databaseDriver != null) {
      return databaseDriver;
    }

    if (type == null) {
      return DatabaseDriver.H2;
    }

    // Types judged not to need a database connection get no driver at all, so callers see null in
    // this case.
    if (!DatabaseType.requiresDbConnection(type.toDatabaseType())) {
      return null;
    }

    // The derived driver is not stored, so every call repeats this lookup unless setDatabaseDriver
    // has supplied one.
    return DatabaseDriver.find(type.toDatabaseType().getCode(), null);
  }

  public void setDatabaseDriver(DatabaseDriver databaseDriver) {
    this.databaseDriver = databaseDriver;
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

  public SnowflakeAuthenticationChoice getSnowflakeAuthenticationChoice() {
    return snowflakeAuthenticationChoice;
  }

  public void setSnowflakeAuthenticationChoice(SnowflakeAuthenticationChoice snowflakeAuthenticationChoice) {
    this.snowflakeAuthenticationChoice = snowflakeAuthenticationChoice;
  }

  public SnowflakeTableType getSnowflakeTableType() {
    return snowflakeTableType;
  }

  public void setSnowflakeTableType(SnowflakeTableType snowflakeTableType) {
    // Null falls back to STANDARD. Together with the field's initial value, this keeps the field
    // from ever holding null.
    this.snowflakeTableType = snowflakeTableType != null ? snowflakeTableType : SnowflakeTableType.STANDARD;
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

  public String getSnowflakePat() {
    return snowflakePat;
  }

  public void setSnowflakePat(String snowflakePat) {
    this.snowflakePat = snowflakePat;
  }

  /**
   * Overwrites newForm's state field by field with this form's values; a null newForm fails with a
   * NullPointerException. Only the list of available databases is copied into a new ArrayList.
   * Every other field, including the passwords, keys and secrets, is assigned directly, so both
   * forms share the same String and enum instances. accountName is copied raw, without the
   * normalization that getAccountName performs.
   */
  public void copyTo(AbstractEndpointForm newForm) {
    // copy from this EndpointForm to the one provided
    if (availableDatabases != null) {
      // Only a non-null list is copied. When this form has none, newForm keeps whatever list it
      // already held.
      newForm.availableDatabases = new ArrayList<>(availableDatabases);
    }
    newForm.databaseId = databaseId;
    newForm.isDatabaseInUse = isDatabaseInUse;
    newForm.isDefaultDatabase = isDefaultDatabase;
    newForm.type = type;
    newForm.endpointAlias = endpointAlias;
    newForm.databaseDriver = databaseDriver;
    newForm.server = server;
    newForm.port = port;
    newForm.database = database;
    newForm.warehouse = warehouse;
    newForm.oracleConnectionChoice = oracleConnectionChoice;
    newForm.service = service;
    newForm.schema = schema;
    newForm.sid = sid;
    newForm.useConnectionString = useConnectionString;
    newForm.connectionString = connectionString;
    newForm.instance = instance;
    newForm.username = username;
    newForm.password = password;
    newForm.quoteIdentifiers = quoteIdentifiers;
    newForm.useSsl = useSsl;
    newForm.useUnicode = useUnicode;
    newForm.accountName = accountName;
    newForm.azureAuthenticationChoice = azureAuthenticationChoice;
    newForm.fabricAuthenticationChoice = fabricAuthenticationChoice;
    newForm.azureAccountName = azureAccountName;
    newForm.azureClientId = azureClientId;
    newForm.azureClientSecret = azureClientSecret;
    newForm.azureTenantId = azureTenantId;
    newForm.azureWorkspace = azureWorkspace;
    newForm.azureWorkspaceId = azureWorkspaceId;
    newForm.azureLakehouse = azureLakehouse;
    newForm.azureLakehouseId = azureLakehouseId;
    newForm.azureLakehouseDir = azureLakehouseDir;
    newForm.azureAccountKey = azureAccountKey;
    newForm.azureSasToken = azureSasToken;
    newForm.azureContainerName = azureContainerName;
    newForm.azureManagedIdentityClientId = azureManagedIdentityClientId;
    newForm.s3AuthenticationChoice = s3AuthenticationChoice;
    newForm.s3AccessKey = s3AccessKey;
    newForm.s3SecretKey = s3SecretKey;
    newForm.s3BucketName = s3BucketName;
    newForm.s3Region = s3Region;
    newForm.gcpBucketName = gcpBucketName;
    newForm.gcpServiceAccountKey = gcpServiceAccountKey;
    newForm.directory = directory;
    newForm.snowflakeAuthenticationChoice = snowflakeAuthenticationChoice;
    newForm.snowflakeTableType = snowflakeTableType;
    newForm.snowflakePrivateKeyFile = snowflakePrivateKeyFile;
    newForm.snowflakePrivateKeyFilePassword = snowflakePrivateKeyFilePassword;
    newForm.snowflakePat = snowflakePat;

    // proxy info
    newForm.proxyEnabled = proxyEnabled;
    newForm.proxyHost = proxyHost;
    newForm.proxyPort = proxyPort;
    newForm.proxyUsername = proxyUsername;
    newForm.proxyPassword = proxyPassword;

    newForm.currentEncryption = currentEncryption;
    newForm.endpointType = endpointType;
  }

  /**
   * True while no database type is selected, the same state in which getDatabaseDriver falls back
   * to H2.
   */
  public boolean isUndefined() {
    return type == null;
  }
}
