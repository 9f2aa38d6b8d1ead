/*
 * Turns the setup wizard's forms into one flat set of configuration properties, then applies that
 * set in a single transactional setup step. prepareProperties gathers the ServiceNow connection
 * settings, one property group per endpoint form (each tied to an endpoint record that
 * mirrorDbService creates or loads), and the notification and security-realm settings into a
 * ConfigProperties. setupLordeTia then configures the LDAP realm or a local admin user and
 * verifies an optional license. It adds fixed defaults, license-based feature switches, batch
 * sizes for the API type and performance values derived from the node count, then saves everything
 * through configService. Timeouts, pool sizes, local subdirectories and the maximum node count are
 * copied from properties that configService already holds.
 */
package com.lordeTia.service.wizard;

import com.lordeTia.database.DatabaseDriver;
import com.lordeTia.database.jdbc.JdbcUrlTemplate;
import com.lordeTia.domain.config.ConfigEntity;
import com.lordeTia.domain.database.EndpointType;
import com.lordeTia.domain.database.MirrorDbEntity;
import com.lordeTia.domain.identity.SecurityRealm;
import com.lordeTia.licenseManager.verificator.LicenseValidationResult;
import com.lordeTia.mirrordb.DynamicDatabaseProperties;
import com.lordeTia.mirrordb.StorageAuthentication;
import com.lordeTia.security.SecurityRealmUpdater;
import com.lordeTia.service.config.ConfigProperties;
import com.lordeTia.service.config.ConfigService;
import com.lordeTia.service.features.Features;
import com.lordeTia.service.identity.UserService;
import com.lordeTia.service.license.LicenseService;
import com.lordeTia.service.mirror.db.ConstraintType;
import com.lordeTia.service.mirror.logger.file.DirectoryPathNormalizer;
import com.lordeTia.service.mirrordb.MirrorDbService;
import com.lordeTia.service.notification.impl.MailProperties;
import com.lordeTia.service.strategy.Strategy;
import com.lordeTia.util.PropertiesUtils;
import com.lordeTia.util.StringUtilsExtension;
import com.lordeTia.web.settings.form.EnabledDisabledEnum;
import com.lordeTia.web.settings.form.PerformanceForm;
import com.lordeTia.web.wizard.form.AzureAuthenticationChoice;
import com.lordeTia.web.wizard.form.EndpointForm;
import com.lordeTia.web.wizard.form.EndpointForms;
import com.lordeTia.web.wizard.form.FormDatabaseType;
import com.lordeTia.web.wizard.form.NotificationChoice;
import com.lordeTia.web.wizard.form.NotificationForm;
import com.lordeTia.web.wizard.form.ServiceNowForm;
import com.lordeTia.web.wizard.form.UseSsl;
import com.lordeTia.web.wizard.form.UserForm;
import com.lordeTia.ws.AggregatePluginAvailabilityResult;
import com.lordeTia.ws.impl.ApiType;

import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.beans.propertyeditors.CustomBooleanEditor;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

/**
 * Default implementation of wizard service - see {@link WizardService}
 */
@Service
public class WizardServiceImpl implements WizardService {

  private final Logger logger = LoggerFactory.getLogger(getClass());

  @Autowired
  private ConfigService configService;

  @Autowired
  private LicenseService licenseService;

  @Autowired
  private UserService userService;

  @Autowired
  private Strategy strategy;

  @Autowired
  private MailProperties mailProperties;

  /**
   * Injected settings for the built-in database. H2 endpoints take their type, URL and credentials
   * from these four fields and ignore what the form holds.
   */
  @Value("${lordeTia.builtindb.config.db.type}")
  private String builtInMirrorDbType;

  @Value("${lordeTia.builtindb.mirror.jdbc.url}")
  private String builtInMirrorJdbcUrl;

  @Value("${lordeTia.builtindb.mirror.jdbc.username}")
  private String builtInMirrorUsername;

  @Value("${lordeTia.builtindb.mirror.jdbc.password}")
  private String builtInMirrorPassword;

  /**
   * Passed with the license key and the ServiceNow host when the license is verified.
   */
  @Value("${serviceNow.task.agent.name}")
  private String serviceNowAgentServerName;

  /**
   * Supplies the batch-size properties that match the chosen API type during setup.
   */
  @Autowired
  private ApiTypePropertyChangeHandler apiTypePropertyChangeHandler;

  /**
   * Maps a verified license type to properties that switch off features the license does not
   * cover.
   */
  @Autowired
  private Features features;

  /**
   * Creates new endpoint records, or loads existing ones by id, while endpoint properties are
   * prepared.
   */
  @Autowired
  private MirrorDbService mirrorDbService;

  /**
   * This only builds the property set; nothing is saved here. setupLordeTia relies on it
   * containing "serviceNow.host" and "serviceNow.api.type". Endpoint records may already be
   * created by mirrorDbService while building it.
   */
  @Override
  public ConfigProperties prepareProperties(EndpointForms endpointForms,
                                            ServiceNowForm serviceNowForm,
                                            NotificationForm notificationForm, UserForm userForm) {
    ConfigProperties properties = new ConfigProperties();
    setServiceNowProperties(serviceNowForm, properties);

    // Each endpoint form is turned into its own DynamicDatabaseProperties group, which is then
    // merged into this set.
    setCommonEndpointProperties(endpointForms, properties);

    setNotificationProperties(notificationForm, properties);
    setSecurityRealmProperties(userForm, properties);

    return properties;
  }

  /**
   * Protocol, host, port, API type and auth type are written directly. Credentials and OAuth2
   * fields go through setNonNullString.
   */
  private static void setServiceNowProperties(ServiceNowForm serviceNowForm, ConfigProperties properties) {
    properties.setProperty("serviceNow.protocol", serviceNowForm.getProtocol());
    properties.setProperty("serviceNow.host", serviceNowForm.getInstance());
    properties.setProperty("serviceNow.port", serviceNowForm.getPortAsString());
    properties.setNonNullString("serviceNow.username", serviceNowForm.getUsername());
    properties.setNonNullString("serviceNow.password", serviceNowForm.getPassword());
    // Stored lower-cased. setupLordeTia reads it back through ApiType.fromString.
    properties.setProperty("serviceNow.api.type", serviceNowForm.getApiType().toString().toLowerCase());
    // The auth type is stored by its exact enum constant name, while the API type above is stored
    // lower-cased.
    properties.setProperty("serviceNow.authType", serviceNowForm.getAuthType().name());
    properties.setNonNullString("serviceNow.oauth2.flow", serviceNowForm.getOauth2FlowAsString());
    properties.setNonNullString("serviceNow.oauth2.clientId", serviceNowForm.getOauth2ClientId());
    properties.setNonNullString("serviceNow.oauth2.clientSecret", serviceNowForm.getOauth2ClientSecret());
    properties.setNonNullString("serviceNow.oauth2.accessTokenUri", serviceNowForm.getOauth2TokenProvider());
    properties.setNonNullString("serviceNow.oauth2.scopes", serviceNowForm.getOauth2Scope());

    // Every prepared set resets the aggregate availability-check result to its default constant.
    properties.setProperty("lordeTia.aggregate.availabilityCheckResult", AggregatePluginAvailabilityResult.getDefault().name());

    // One form flag drives both the task job and the plugin switch, so after the wizard the two
    // values are always equal.
    properties.setProperty("serviceNow.task.taskJob.active",
        Boolean.toString(serviceNowForm.isSncPluginEnabled()));
    properties.setProperty("serviceNow.sncPlugin.active",
        Boolean.toString(serviceNowForm.isSncPluginEnabled()));

    // Stored as "true" only for ENABLED. Any other state, including null, gives "false".
    properties.setNonNullString("serviceNow.readReplica.enabled",
        Boolean.toString(serviceNowForm.getReadReplicaState() == EnabledDisabledEnum.ENABLED));
    properties.setNonNullString("serviceNow.readReplica.name",
        serviceNowForm.getReadReplicaName());

    // Nothing proxy-related is written when the proxy is disabled, so "lordeTia.proxy.enabled"
    // is never set to false here.
    if (serviceNowForm.isProxyEnabled()) {
      // Inside this branch the value written is always "true".
      properties.setProperty("lordeTia.proxy.enabled", Boolean.toString(serviceNowForm.isProxyEnabled()));
      PropertiesUtils.setPropertyOrEmptyString(properties,
              "lordeTia.proxy.httpHost", serviceNowForm.getProxyHost());
      PropertiesUtils.setPropertyOrEmptyString(properties,
              "lordeTia.proxy.httpPort", serviceNowForm.getProxyPort());
      PropertiesUtils.setPropertyOrEmptyString(properties,
              "lordeTia.proxy.httpUser", serviceNowForm.getProxyUsername());
      PropertiesUtils.setPropertyOrEmptyString(properties,
              "lordeTia.proxy.httpPassword", serviceNowForm.getProxyPassword());
      // Credentials count as used when either the username or the password contains non-whitespace
      // text. For example, username "  " with a null password gives "false".
      properties.setProperty("lordeTia.proxy.useCredentials",
              Boolean.toString(StringUtils.hasText(serviceNowForm.getProxyUsername()) ||
                      StringUtils.hasText(serviceNowForm.getProxyPassword())));
    }
  }

  private void setCommonEndpointProperties(EndpointForms dbs, ConfigProperties properties) {
    // Runs once per endpoint form, in list order, and adds that endpoint's group to the shared
    // set.
    dbs.getEndpointFormList().forEach(endpointForm -> {
      // Only file-system endpoints with no database type are skipped. Every other form goes on to
      // get a record and properties.
      if (endpointForm.getType() == null && endpointForm.getEndpointType() == EndpointType.FILE_SYSTEM) return;

      // The copy supplies the alias and endpoint type used to create a new record. The original
      // form feeds every property written below.
      EndpointForm copyEndpointForm = new EndpointForm();
      endpointForm.copyTo(copyEndpointForm);

      // A form that carries a database id reuses the stored record instead of creating a new one.
      // Only forms without an id produce new records.
      MirrorDbEntity mirrorDbEntity = endpointForm.getDatabaseId() == null ?
              mirrorDbService.create(copyEndpointForm.getEndpointAlias(), copyEndpointForm.getEndpointType()) :
              mirrorDbService.findById(endpointForm.getDatabaseId());

      // The group is bound to the record's id and default flag, so its properties belong to that
      // endpoint.
      DynamicDatabaseProperties dynamicDatabaseProperties = new DynamicDatabaseProperties(mirrorDbEntity.getId(),
              mirrorDbEntity.getIsDefaultDatabase());

      // Common connection and proxy values are written first for every type. The type-specific
      // writer runs next, and pool and timeout settings come last.
      setCommonEndpointProperties(endpointForm, dynamicDatabaseProperties);
      setProxyProperties(endpointForm, dynamicDatabaseProperties);

      // Types without a case here, such as MSSQL, get only the common, proxy and connection
      // properties.
      switch (endpointForm.getType()) {
        case FABRIC_WAREHOUSE:
          setFabricWarehouseFields(dynamicDatabaseProperties, endpointForm);
          break;
        case SYNAPSE:
          setSynapseProperties(endpointForm, dynamicDatabaseProperties);
          break;
        case REDSHIFT:
          setRedshiftProperties(endpointForm, dynamicDatabaseProperties);
          break;
        case S3:
          setS3Properties(endpointForm, dynamicDatabaseProperties);
          break;
        case AZURE_STORAGE:
          setAzureStorageProperties(endpointForm, dynamicDatabaseProperties);
          break;
        // Fabric storage shares the Azure storage writer, which picks the Fabric authentication
        // choice for this type.
        case FABRIC_STORAGE:
          setAzureStorageProperties(endpointForm, dynamicDatabaseProperties);
          break;
        case GCP_STORAGE:
          setGcpStorageProperties(endpointForm, dynamicDatabaseProperties);
          break;
        case LOCAL:
          setLocalProperties(endpointForm, dynamicDatabaseProperties);
          break;
        case SNOWFLAKE:
          setSnowflakeProperties(endpointForm, dynamicDatabaseProperties);
          break;
        case H2:
          setH2Properties(dynamicDatabaseProperties);
          break;
        default:
          break;
      }

      // The same stored timeout and pool values are copied into every endpoint group.
      setConnectionProperties(dynamicDatabaseProperties);
      properties.addAll(dynamicDatabaseProperties.getProperties());
    });
  }

  /**
   * Writes the connection settings every endpoint type shares: database type, JDBC URL,
   * credentials, schema, account, database and encryption.
   */
  private void setCommonEndpointProperties(EndpointForm endpointForm, DynamicDatabaseProperties dynamicDatabaseProperties) {
    // The lower-cased type code is both the stored mirror.db.type and the key for the driver
    // lookup below.
    String dbType = endpointForm.getType().getCode().toLowerCase();
    // H2 ignores the server and credential fields of the form. It uses the injected built-in
    // values and blanks the schema, account and database.
    if (endpointForm.getType() == FormDatabaseType.H2) {
      dynamicDatabaseProperties.setProperty("mirror.db.type", builtInMirrorDbType);
      dynamicDatabaseProperties.setProperty("mirror.jdbc.url", builtInMirrorJdbcUrl);
      dynamicDatabaseProperties.setProperty("mirror.jdbc.username", builtInMirrorUsername);
      dynamicDatabaseProperties.setProperty("mirror.jdbc.password", builtInMirrorPassword);
      dynamicDatabaseProperties.setProperty("mirror.jdbc.schema", "");
      dynamicDatabaseProperties.setProperty("mirror.jdbc.account", "");
      dynamicDatabaseProperties.setProperty("mirror.jdbc.database", "");
    } else {
      // a type without a database connection (local directory) has no driver on the form: its own
      DatabaseDriver databaseDriver = endpointForm.getDatabaseDriver() != null ? endpointForm.getDatabaseDriver() : DatabaseDriver.find(dbType, null);
      // The URL is built from the resolved driver and every connection field of the form, with the
      // port turned into text first.
      String url = new JdbcUrlTemplate().getUrl(
              databaseDriver,
              endpointForm.getServer(),
              String.valueOf(endpointForm.getPort()),
              endpointForm.getDatabase(),
              endpointForm.getSid(),
              endpointForm.getService(),
              endpointForm.getInstance(),
              endpointForm.getAccountName());
      dynamicDatabaseProperties.setProperty("mirror.db.type", dbType);
      dynamicDatabaseProperties.setProperty("mirror.jdbc.url", url);
      dynamicDatabaseProperties.setProperty("mirror.jdbc.username", StringUtilsExtension.getNonNullString(endpointForm.getUsername()));
      dynamicDatabaseProperties.setProperty("mirror.jdbc.password", StringUtilsExtension.getNonNullString(endpointForm.getPassword()));
      dynamicDatabaseProperties.setProperty("mirror.jdbc.schema", StringUtilsExtension.getNonNullString(endpointForm.getSchema()));
      dynamicDatabaseProperties.setProperty("mirror.jdbc.account", StringUtilsExtension.getNonNullString(endpointForm.getAccountName()));
      dynamicDatabaseProperties.setProperty("mirror.jdbc.database", StringUtilsExtension.getNonNullString(endpointForm.getDatabase()));
      // Written for every non-H2 type: "true" only for FABRIC_STORAGE, "false" for all others.
      dynamicDatabaseProperties.setProperty("mirror.azure_storage.isFabric", Boolean.toString(endpointForm.getType() == FormDatabaseType.FABRIC_STORAGE));

      // The form's SSL choice is combined with the driver's default encryption. databaseDriver
      // must be non-null here, so the find fallback has to resolve for types that carry no driver
      // on the form.
      dynamicDatabaseProperties.setProperty("mirror.jdbc.encryption",
              UseSsl.toEncryption(endpointForm.getUseSsl(),
                  null, databaseDriver.getDefaultEncryption()).toString());

      // Only types that declare a quote-identifiers property key get this setting, stored under
      // that type's own key. The editor turns true into "true" and false into "false".
      if (endpointForm.getType() != null && endpointForm.getType().getQuoteIdentifiersProperty() != null) {
        CustomBooleanEditor booleanEditor = new CustomBooleanEditor(true);
        booleanEditor.setValue(endpointForm.isQuoteIdentifiers());
        dynamicDatabaseProperties.setProperty(endpointForm.getType().getQuoteIdentifiersProperty(), booleanEditor.getAsText());
      }

      // Only MSSQL gets the unicode flag. With an allow-empty editor, a null useUnicode is stored
      // as "" rather than "false".
      if (endpointForm.getType() != null && FormDatabaseType.MSSQL == endpointForm.getType()) {
        CustomBooleanEditor booleanEditor = new CustomBooleanEditor(true);
        booleanEditor.setValue(endpointForm.getUseUnicode());
        dynamicDatabaseProperties.setProperty("mirror.mssql.useUnicode", booleanEditor.getAsText());
      }
    }
  }

  /**
   * The enabled flag is always written, so a disabled proxy is stored explicitly. Host, port and
   * credentials are written only when the proxy is on.
   */
  private void setProxyProperties(EndpointForm endpointForm, DynamicDatabaseProperties dynamicDatabaseProperties) {
    dynamicDatabaseProperties.setProperty("mirror.jdbc.proxy.enabled",
        StringUtilsExtension.getNonNullString(endpointForm.isProxyEnabled()));
    if (endpointForm.isProxyEnabled()) {
      // The auth scheme is always stored empty for an enabled proxy.
      dynamicDatabaseProperties.setProperty("mirror.jdbc.proxy.authScheme", "");
      dynamicDatabaseProperties.setProperty("mirror.jdbc.proxy.host", endpointForm.getProxyHost());
      dynamicDatabaseProperties.setProperty("mirror.jdbc.proxy.port",
        StringUtilsExtension.getNonNullString(endpointForm.getProxyPort()));
      dynamicDatabaseProperties.setProperty("mirror.jdbc.proxy.user",
        StringUtilsExtension.getNonNullString(endpointForm.getProxyUsername()));
      dynamicDatabaseProperties.setProperty("mirror.jdbc.proxy.password",
        StringUtilsExtension.getNonNullString(endpointForm.getProxyPassword()));
    }
  }

  /**
   * The Synapse storage auth type is fixed to the account-key constant whatever the form says. The
   * form's authentication choice is stored under its own key.
   */
  private void setSynapseProperties(EndpointForm endpointForm, DynamicDatabaseProperties dynamicDatabaseProperties) {
    dynamicDatabaseProperties.setProperty("mirror.synapse.azure.accountName",
        StringUtilsExtension.getNonNullString(endpointForm.getAzureAccountName()));
    dynamicDatabaseProperties.setProperty("mirror.synapse.azure.accountKey",
        StringUtilsExtension.getNonNullString(endpointForm.getAzureAccountKey()));
    dynamicDatabaseProperties.setProperty("mirror.synapse.azure.sasToken",
        StringUtilsExtension.getNonNullString(endpointForm.getAzureSasToken()));
    dynamicDatabaseProperties.setProperty("mirror.synapse.azure.containerName",
        StringUtilsExtension.getNonNullString(endpointForm.getAzureContainerName()));
    dynamicDatabaseProperties.setProperty("mirror.synapse.azure.managedIdentityClientId",
        StringUtilsExtension.getNonNullString(endpointForm.getAzureManagedIdentityClientId()));
    dynamicDatabaseProperties.setProperty("mirror.synapse.azure.storageAuthType",
        StorageAuthentication.STORAGE_ACCOUNT_KEY.name());
    dynamicDatabaseProperties.setProperty("mirror.synapse.azure.authenticationChoice",
        StringUtilsExtension.getNonNullString(endpointForm.getAzureAuthenticationChoice().getCode()));
  }

  /**
   * Only lakehouseDir goes through getNonNullString. The other Fabric warehouse values are stored
   * exactly as the form returns them.
   */
  private void setFabricWarehouseFields(DynamicDatabaseProperties dynamicDatabaseProperties, EndpointForm endpointForm) {
    dynamicDatabaseProperties.setProperty("mirror.fabric_warehouse.authenticationChoice",
        endpointForm.getFabricAuthenticationChoice().getCode());
    dynamicDatabaseProperties.setProperty("mirror.fabric_warehouse.clientId",
        endpointForm.getAzureClientId());
    dynamicDatabaseProperties.setProperty("mirror.fabric_warehouse.clientSecret",
        endpointForm.getAzureClientSecret());
    dynamicDatabaseProperties.setProperty("mirror.fabric_warehouse.warehouse",
        endpointForm.getWarehouse());
    dynamicDatabaseProperties.setProperty("mirror.fabric_warehouse.tenantId",
        endpointForm.getAzureTenantId());
    dynamicDatabaseProperties.setProperty("mirror.fabric_warehouse.workspace",
        endpointForm.getAzureWorkspaceId());
    dynamicDatabaseProperties.setProperty("mirror.fabric_warehouse.lakehouse",
        endpointForm.getAzureLakehouseId());
    dynamicDatabaseProperties.setProperty("mirror.fabric_warehouse.lakehouseDir",
        StringUtilsExtension.getNonNullString(endpointForm.getAzureLakehouseDir()));
  }

  /**
   * Redshift writes the same five S3 form fields as setS3Properties, but under the
   * mirror.redshift.s3 prefix.
   */
  private void setRedshiftProperties(EndpointForm endpointForm, DynamicDatabaseProperties dynamicDatabaseProperties) {
    dynamicDatabaseProperties.setProperty("mirror.redshift.s3.authenticationChoice",
        StringUtilsExtension.getNonNullString(endpointForm.getS3AuthenticationChoice()));
    dynamicDatabaseProperties.setProperty("mirror.redshift.s3.accessKey",
        StringUtilsExtension.getNonNullString(endpointForm.getS3AccessKey()));
    dynamicDatabaseProperties.setProperty("mirror.redshift.s3.secretKey",
        StringUtilsExtension.getNonNullString(endpointForm.getS3SecretKey()));
    dynamicDatabaseProperties.setProperty("mirror.redshift.s3.bucketName",
        StringUtilsExtension.getNonNullString(endpointForm.getS3BucketName()));
    dynamicDatabaseProperties.setProperty("mirror.redshift.s3.region",
        StringUtilsExtension.getNonNullString(endpointForm.getS3Region()));
  }

  /**
   * Same five S3 form fields as the Redshift writer, stored under the mirror.s3.s3 prefix.
   */
  private void setS3Properties(EndpointForm endpointForm, DynamicDatabaseProperties dynamicDatabaseProperties) {
    dynamicDatabaseProperties.setProperty("mirror.s3.s3.authenticationChoice",
        StringUtilsExtension.getNonNullString(endpointForm.getS3AuthenticationChoice()));
    dynamicDatabaseProperties.setProperty("mirror.s3.s3.accessKey",
        StringUtilsExtension.getNonNullString(endpointForm.getS3AccessKey()));
    dynamicDatabaseProperties.setProperty("mirror.s3.s3.secretKey",
        StringUtilsExtension.getNonNullString(endpointForm.getS3SecretKey()));
    dynamicDatabaseProperties.setProperty("mirror.s3.s3.bucketName",
        StringUtilsExtension.getNonNullString(endpointForm.getS3BucketName()));
    dynamicDatabaseProperties.setProperty("mirror.s3.s3.region",
        StringUtilsExtension.getNonNullString(endpointForm.getS3Region()));
  }

  /**
   * Serves both AZURE_STORAGE and FABRIC_STORAGE; the only difference between them is which
   * authentication choice is read.
   */
  private void setAzureStorageProperties(EndpointForm endpointForm,
      DynamicDatabaseProperties dynamicDatabaseProperties) {
    dynamicDatabaseProperties.setProperty("mirror.azure_storage.accountName",
        StringUtilsExtension.getNonNullString(endpointForm.getAzureAccountName()));
    dynamicDatabaseProperties.setProperty("mirror.azure_storage.accountKey",
        StringUtilsExtension.getNonNullString(endpointForm.getAzureAccountKey()));
    dynamicDatabaseProperties.setProperty("mirror.azure_storage.sasToken",
        StringUtilsExtension.getNonNullString(endpointForm.getAzureSasToken()));
    dynamicDatabaseProperties.setProperty("mirror.azure_storage.clientId",
        StringUtilsExtension.getNonNullString(endpointForm.getAzureClientId()));
    dynamicDatabaseProperties.setProperty("mirror.azure_storage.clientSecret",
        StringUtilsExtension.getNonNullString(endpointForm.getAzureClientSecret()));
    dynamicDatabaseProperties.setProperty("mirror.azure_storage.containerName",
        StringUtilsExtension.getNonNullString(endpointForm.getAzureContainerName()));
    dynamicDatabaseProperties.setProperty("mirror.azure_storage.tenantId",
        StringUtilsExtension.getNonNullString(endpointForm.getAzureTenantId()));
    dynamicDatabaseProperties.setProperty("mirror.azure_storage.workspace",
        StringUtilsExtension.getNonNullString(endpointForm.getAzureWorkspace()));
    dynamicDatabaseProperties.setProperty("mirror.azure_storage.lakehouse",
        StringUtilsExtension.getNonNullString(endpointForm.getAzureLakehouse()));
    dynamicDatabaseProperties.setProperty("mirror.azure_storage.lakehouseDir",
        StringUtilsExtension.getNonNullString(endpointForm.getAzureLakehouseDir()));

    // Fabric storage reads the Fabric authentication choice field; Azure storage reads the Azure
    // one.
    AzureAuthenticationChoice authChoice = endpointForm.getType() == FormDatabaseType.FABRIC_STORAGE ?
            endpointForm.getFabricAuthenticationChoice() :
            endpointForm.getAzureAuthenticationChoice();
    dynamicDatabaseProperties.setProperty("mirror.azure_storage.authenticationChoice",
        StringUtilsExtension.getNonNullString(authChoice.getCode()));

    dynamicDatabaseProperties.setProperty("mirror.azure_storage.managedIdentityClientId",
        StringUtilsExtension.getNonNullString(endpointForm.getAzureManagedIdentityClientId()));
  }

  /**
   * Stores the bucket name and the service account key from the form.
   */
  private void setGcpStorageProperties(EndpointForm endpointForm, DynamicDatabaseProperties dynamicDatabaseProperties) {
    dynamicDatabaseProperties.setProperty("mirror.gcp_storage.bucketName",
        StringUtilsExtension.getNonNullString(endpointForm.getGcpBucketName()));
    dynamicDatabaseProperties.setProperty("mirror.gcp_storage.serviceAccountKey",
        StringUtilsExtension.getNonNullString(endpointForm.getGcpServiceAccountKey()));
  }

  /**
   * The directory comes from the form. The four subdirectory settings are copied unchanged from
   * stored configuration, so each key must already exist there.
   */
  private void setLocalProperties(EndpointForm endpointForm, DynamicDatabaseProperties dynamicDatabaseProperties) {
    dynamicDatabaseProperties.setProperty("mirror.local.directory",
        StringUtilsExtension.getNonNullString(endpointForm.getDirectory()));
    dynamicDatabaseProperties.setProperty("mirror.local.directory.attachments",
        configService.findPropertyByKey("mirror.local.directory.attachments").getValue());
    dynamicDatabaseProperties.setProperty("mirror.local.directory.backups",
        configService.findPropertyByKey("mirror.local.directory.backups").getValue());
    dynamicDatabaseProperties.setProperty("mirror.local.directory.archives",
        configService.findPropertyByKey("mirror.local.directory.archives").getValue());
    dynamicDatabaseProperties.setProperty("mirror.local.directory.replicas",
        configService.findPropertyByKey("mirror.local.directory.replicas").getValue());
  }

  /**
   * The authentication choice and table type are stored by their codes, and the private key file
   * path is normalized before it is stored.
   */
  private void setSnowflakeProperties(EndpointForm endpointForm, DynamicDatabaseProperties dynamicDatabaseProperties) {
    dynamicDatabaseProperties.setProperty("mirror.snowflake.authenticationChoice",
        StringUtilsExtension.getNonNullString(endpointForm.getSnowflakeAuthenticationChoice().getCode()));
    // The table type code is stored as is, without getNonNullString, unlike the other Snowflake
    // values.
    dynamicDatabaseProperties.setProperty("mirror.snowflake.tableType",
        endpointForm.getSnowflakeTableType().getCode());
    dynamicDatabaseProperties.setProperty("mirror.snowflake.privateKeyFile",
        StringUtilsExtension.getNonNullString(DirectoryPathNormalizer.ensureForwardSlashes(endpointForm.getSnowflakePrivateKeyFile())));
    dynamicDatabaseProperties.setProperty("mirror.snowflake.privateKeyFilePassword",
        StringUtilsExtension.getNonNullString(endpointForm.getSnowflakePrivateKeyFilePassword()));
    dynamicDatabaseProperties.setProperty("mirror.snowflake.pat",
        StringUtilsExtension.getNonNullString(endpointForm.getSnowflakePat()));
  }

  /**
   * Runs after the common H2 branch and writes the same built-in credentials and blank schema,
   * account and database again.
   */
  private void setH2Properties(DynamicDatabaseProperties dynamicDatabaseProperties) {
    dynamicDatabaseProperties.setProperty("mirror.jdbc.username", builtInMirrorUsername);
    dynamicDatabaseProperties.setProperty("mirror.jdbc.password", builtInMirrorPassword);
    dynamicDatabaseProperties.setProperty("mirror.jdbc.schema", "");
    dynamicDatabaseProperties.setProperty("mirror.jdbc.account", "");
    dynamicDatabaseProperties.setProperty("mirror.jdbc.database", "");
  }

  /**
   * Each of the six timeout and pool values is read from stored configuration. A non-existent key
   * there would stop the preparation of this endpoint.
   */
  private void setConnectionProperties(DynamicDatabaseProperties dynamicDatabaseProperties) {
    dynamicDatabaseProperties.setProperty("mirror.jdbc.connectTimeout", configService.findPropertyByKey("mirror.jdbc.connectTimeout").getValue());
    dynamicDatabaseProperties.setProperty("mirror.jdbc.socketTimeout", configService.findPropertyByKey("mirror.jdbc.socketTimeout").getValue());
    dynamicDatabaseProperties.setProperty("mirror.jdbc.queryTimeout", configService.findPropertyByKey("mirror.jdbc.queryTimeout").getValue());
    dynamicDatabaseProperties.setProperty("mirror.jdbc.c3p0.properties.maxPoolSize", configService.findPropertyByKey("mirror.jdbc.c3p0.properties.maxPoolSize").getValue());
    dynamicDatabaseProperties.setProperty("mirror.jdbc.c3p0.properties.minPoolSize", configService.findPropertyByKey("mirror.jdbc.c3p0.properties.minPoolSize").getValue());
    dynamicDatabaseProperties.setProperty("mirror.jdbc.c3p0.properties.initialPoolSize", configService.findPropertyByKey("mirror.jdbc.c3p0.properties.initialPoolSize").getValue());
  }

  private void setNotificationProperties(NotificationForm notificationForm, ConfigProperties properties) {
    // Only the NOW choice builds mail settings from the form. Any other choice, including null,
    // gets the disabled mail property set.
    if (NotificationChoice.NOW == notificationForm.getChoice()) {
      properties.addAll(mailProperties.buildProperties(notificationForm));
    } else {
      properties.addAll(mailProperties.buildPropertiesDisabled());
    }
  }

  private static void setSecurityRealmProperties(UserForm userForm, ConfigProperties properties) {
    // The realm is stored as its toString text; setupLordeTia reads the realm from the user form,
    // not from this property.
    properties.setProperty("lordeTia.securityRealm", userForm.getSecurityRealm().toString());
  }

  @Override
  @Transactional
  public void setupLordeTia(final ConfigProperties properties,
                              final UserForm userForm, final String licenseKey) {
    logger.info("Setting up LordeTia.");

    logger.info("Configuring {} security realm.", userForm.getSecurityRealm());
    // LDAP delegates to the SecurityRealmUpdater found by the strategy for that realm. Every other
    // realm creates a local superadmin with the form's credentials.
    if (userForm.getSecurityRealm() == SecurityRealm.LDAP) {
      strategy.find(userForm.getSecurityRealm(), SecurityRealmUpdater.class).update(userForm);
    } else {
      logger.info("Creating a new admin user: {}", userForm.getUsername());
      // TimeZone.getTimeZone falls back to GMT for an ID it does not recognize, so an unknown zone
      // does not stop setup.
      TimeZone timeZone = TimeZone.getTimeZone(userForm.getTimezone());
      userService.createSuperadminUser(userForm.getUsername(), userForm.getPassword(), timeZone);
    }
    logger.info("Security realm successfully configured.");

    // The license is optional: a null key skips verification, and later skips the feature
    // switches.
    LicenseValidationResult licenseValidationResult = null;
    if (licenseKey != null) {
      // Verification uses the host that prepareProperties stored, plus the injected agent server
      // name.
      licenseValidationResult = licenseService.verifyLicenseAndStoreIfNew(
          licenseKey, properties.getProperty("serviceNow.host"), serviceNowAgentServerName);
    }

    // These fixed defaults are written on every setup, and wizard.finished marks the wizard as
    // done.
    properties.setProperty("wizard.finished", Boolean.TRUE.toString());
    properties.setProperty("lordeTia.mirrorTable.storeGlideDurationAsNumber", Boolean.TRUE.toString());
    properties.setProperty("lordeTia.mirrorTable.storeTimerAsNumber", Boolean.TRUE.toString());
    properties.setProperty("lordeTia.logs.retention.active", Boolean.TRUE.toString());
    properties.setProperty("lordeTia.logs.retention.active", Boolean.TRUE.toString());
    properties.setProperty("lordeTia.tasks.countRecordsAfterSynchronization.issueWarnings", Boolean.TRUE.toString());

    // The sys-id constraint type is stored as the text of the primary-key constant.
    properties.setProperty("lordeTia.replication.index.sysIdConstraintType", ConstraintType.PRIMARY_KEY.toString());

    // Feature switches are added only when verification returned license data; without it no
    // feature is disabled here.
    if (licenseValidationResult != null && licenseValidationResult.getLicenseData() != null) {
      properties.addAll(features.getDisableUnsupportedProperties(licenseValidationResult.getLicenseData().getType()));
    }

    // Reads back the lower-cased API type that setServiceNowProperties stored.
    ApiType apiType = ApiType.fromString(properties.getProperty("serviceNow.api.type"));
    // A null first argument is passed, with the chosen API type, to get the batch-size properties.
    properties.addAll(apiTypePropertyChangeHandler.prepareBatchSizeProps(null, apiType));

    // Instances whose host starts with "dev" are limited to a single node
    PerformanceForm perfForm = new PerformanceForm();
    String serviceNowHost = properties.getProperty("serviceNow.host");
    // A null host takes the else branch. For example, "dev12345" gives one node, while "acme" uses
    // the stored maximum node count.
    if (serviceNowHost != null && serviceNowHost.startsWith("dev")) {
      perfForm.setNodeCount(1);
      // The forced single node is written back so the stored maximum matches the derived values
      // below.
      properties.setIntegerProperty("serviceNow.httpMessageSender.maxNodeCount", perfForm.getNodeCount());
    } else {
      ConfigEntity maxNodeCount = configService.findPropertyByKey("serviceNow.httpMessageSender.maxNodeCount");
      // The stored value must parse as an integer, or Integer.valueOf throws and setup stops
      // before anything is saved.
      perfForm.setNodeCount(Integer.valueOf(maxNodeCount.getValue()));
    }
    // Must follow setNodeCount: the sessions, worker threads, sync count and HTTP connections
    // below are all derived from the node count.
    perfForm.fillInBasedOnNodeCount();
    properties.setIntegerProperty("serviceNow.httpMessageSender.maxSessionsPerNode", perfForm.getSessionsPerNodeCount());
    properties.setIntegerProperty("serviceNow.asyncWorker.threadPool.size", perfForm.getWorkerThreadsCount());
    properties.setIntegerProperty("lordeTia.quartz.threadCount", perfForm.getSyncCount());
    properties.setIntegerProperty("serviceNow.httpMessageSender.max.connections", perfForm.getHttpConnectionsCount());

    // Everything collected so far is saved in one call, as user-defined properties.
    configService.createOrUpdatePropertiesUserDefined(properties);

    logger.info("LordeTia successfully setup.");
  }

}
