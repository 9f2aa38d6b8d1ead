/*
 * Declares configuration key names as public static final fields: String literals plus one Guava
 * ImmutableList of proxy keys, with no methods and no mutable state. Keys are dotted paths grouped
 * by their leading segment: spring., lordeTia. (plus one lordetia.), mirror., serviceNow., wizard.
 * and config. The mirror. keys split further by database or storage target, such as mirror.mssql
 * or mirror.azure_storage. Each String field is a compile-time constant, so javac copies its text
 * into every class that reads it, while the list is built when this class initializes. Several
 * keys are text prefixes of others, which matters to any lookup that matches by prefix.
 */
package com.lordeTia.util.context;

import com.google.common.collect.ImmutableList;

/**
 * Every String value is a literal, so reading one of these fields needs no instance and does not
 * initialize this class. Reading SERVICE_NOW_PROXY_PROPERTIES does initialize it. An edited value
 * reaches other classes only when they are recompiled.
 */
public final class PropertiesNames {

  // ##########################
  // Core spring properties names
  // ##########################

  public static final String SPRING_PROFILES_ACTIVE = "spring.profiles.active";
  /**
   * This key is a sibling of spring.profiles.active, not a sub-key: the two texts part right after
   * spring. The underscore in additional_profiles is part of the key text.
   */
  public static final String SPRING_ADDITIONAL_PROFILES_ACTIVE = "spring.additional_profiles.active";


  /**
   * Both location keys sit under lordeTia.config, but neither is a prefix of the other:
   * lordeTia.config.location and lordeTia.config.db.location part after lordeTia.config.
   */
  public static final String SNOW_MIRROR_CONFIG_LOCATION = "lordeTia.config.location";
  public static final String SNOW_MIRROR_CONFIG_DB_LOCATION = "lordeTia.config.db.location";
  /**
   * The dataDir key sits directly under lordeTia, not under lordeTia.config like the two location
   * keys above it.
   */
  public static final String SNOW_MIRROR_DATA_DIR = "lordeTia.dataDir";

  /**
   * The mirror database type lives under mirror.db, while the connection keys further down use
   * mirror.jdbc and the tuning keys use mirror.database. config.db.type near the end follows the
   * same split.
   */
  public static final String MIRROR_DB_TYPE = "mirror.db.type";

  // ##########################
  // Batch size settings
  // ##########################

  public static final String MIRROR_BATCH_SIZE = "mirror.database.batchSize";
  /**
   * The read and delete keys each add one segment to mirror.database.batchSize, the key declared
   * just above. A startsWith match on that base returns these two, the three defaults below, and
   * mirror.database.batchSize.copyFromTableToTable from the DB configuration block.
   */
  public static final String MIRROR_READ_BATCH_SIZE = "mirror.database.batchSize.read";
  public static final String MIRROR_DELETE_BATCH_SIZE = "mirror.database.batchSize.delete";
  // Default batch sizes for Soap and REST dbs
  public static final String MIRROR_BATCH_SIZE_DEFAULT_SOAP = "mirror.database.batchSize.defaultSoap";
  /**
   * These defaults parallel the serviceNow.number.of.records defaults further down. Both sets have
   * Soap, Rest and Performance variants, but the mirror keys are spelled defaultX and the
   * serviceNow keys xDefault.
   */
  public static final String MIRROR_BATCH_SIZE_DEFAULT_REST = "mirror.database.batchSize.defaultRest";
  public static final String MIRROR_BATCH_SIZE_DEFAULT_PERFORMANCE = "mirror.database.batchSize.defaultPerformance";

  // ##########################
  // Mirror c3p0 properties
  // ##########################
  public static final String MIRROR_C3P0_PROPERTIES = "mirror.jdbc.c3p0.properties";
  /**
   * Each pool key is MIRROR_C3P0_PROPERTIES plus one final segment. A prefix scan on
   * mirror.jdbc.c3p0.properties. with the trailing dot yields exactly these three keys from this
   * file. Their last segments are spelled the way c3p0 names its own pool settings.
   */
  public static final String MIRROR_C3P0_MAX_POOL_SIZE = "mirror.jdbc.c3p0.properties.maxPoolSize";
  public static final String MIRROR_C3P0_INITIAL_POOL_SIZE = "mirror.jdbc.c3p0.properties.initialPoolSize";
  public static final String MIRROR_C3P0_MIN_POOL_SIZE = "mirror.jdbc.c3p0.properties.minPoolSize";

  // ##########################
  // BE settings properties names
  // ##########################

  public static final String WIZARD_FINISHED = "wizard.finished";
  /**
   * Constant names and key texts differ here. SNC_PLUGIN_TASK_JOB_ACTIVE is
   * serviceNow.task.taskJob.active, and SNC_PLUGIN_UPLOADER_JOB_ACTIVE is
   * serviceNow.sncPlugin.active. Match by the string, not the name.
   */
  public static final String SNC_PLUGIN_TASK_JOB_ACTIVE = "serviceNow.task.taskJob.active";
  public static final String SNC_PLUGIN_UPLOADER_JOB_ACTIVE = "serviceNow.sncPlugin.active";
  /**
   * The Oracle, Postgres and Snowflake quoting keys share the shape
   * mirror.<db>.jdbc.quote.identifiers and differ only in the database segment. Redshift's
   * neighbouring key is mirror.redshift.jdbc.sanitizeKeyWords instead.
   */
  public static final String MIRROR_DB_ORACLE_QUOTE_IDENTIFIERS = "mirror.oracle.jdbc.quote.identifiers";
  public static final String MIRROR_DB_POSTGRES_QUOTE_IDENTIFIERS = "mirror.postgres.jdbc.quote.identifiers";
  public static final String MIRROR_DB_SNOWFLAKE_QUOTE_IDENTIFIERS = "mirror.snowflake.jdbc.quote.identifiers";
  public static final String MIRROR_DB_REDSHIFT_SANITIZE_KEYWORDS = "mirror.redshift.jdbc.sanitizeKeyWords";
  /**
   * The twelve retry keys all have the form mirror.<db>.retryOn. The db segments are aurora_mysql,
   * mysql, aws_wrapper_mysql, mssql, sqlserver, postgres, aws_wrapper_postgres, oracle, redshift,
   * synapse, snowflake and fabric_warehouse. mssql and sqlserver are two separate keys.
   */
  public static final String MIRROR_DB_AURORA_MYSQL_RETRY_ON = "mirror.aurora_mysql.retryOn";
  public static final String MIRROR_DB_MYSQL_RETRY_ON = "mirror.mysql.retryOn";
  public static final String MIRROR_DB_MYSQL_AWS_WRAPPER_RETRY_ON = "mirror.aws_wrapper_mysql.retryOn";
  public static final String MIRROR_DB_MSSQL_RETRY_ON = "mirror.mssql.retryOn";
  public static final String MIRROR_DB_SQL_SERVER_RETRY_ON = "mirror.sqlserver.retryOn";
  /**
   * The SQL in this constant name is absent from the key, which is just mirror.postgres.retryOn.
   * The same holds for the aws_wrapper_postgres, oracle, redshift, synapse, snowflake and
   * fabric_warehouse retry constants that follow.
   */
  public static final String MIRROR_DB_SQL_POSTGRES_RETRY_ON = "mirror.postgres.retryOn";
  public static final String MIRROR_DB_SQL_POSTGRES_AWS_WRAPPER_RETRY_ON = "mirror.aws_wrapper_postgres.retryOn";
  public static final String MIRROR_DB_SQL_ORACLE_RETRY_ON = "mirror.oracle.retryOn";
  public static final String MIRROR_DB_SQL_REDSHIFT_RETRY_ON = "mirror.redshift.retryOn";
  public static final String MIRROR_DB_SQL_SYNAPSE_RETRY_ON = "mirror.synapse.retryOn";
  public static final String MIRROR_DB_SQL_SNOWFLAKE_RETRY_ON = "mirror.snowflake.retryOn";
  public static final String MIRROR_DB_SQL_FABRIC_WAREHOUSE_RETRY_ON = "mirror.fabric_warehouse.retryOn";
  /**
   * Each type-pattern key is mirror.<db>.customDataTypePatterns, for h2, mssql, synapse, mysql,
   * oracle, postgres, redshift and snowflake. This is the only key under mirror.h2 in this file.
   */
  public static final String MIRROR_DB_H2_CUSTOM_DATA_TYPE_PATTERNS = "mirror.h2.customDataTypePatterns";
  public static final String MIRROR_DB_MSSQL_CUSTOM_DATA_TYPE_PATTERNS = "mirror.mssql.customDataTypePatterns";
  public static final String MIRROR_DB_SYNAPSE_CUSTOM_DATA_TYPE_PATTERNS = "mirror.synapse.customDataTypePatterns";
  public static final String MIRROR_DB_MYSQL_CUSTOM_DATA_TYPE_PATTERNS = "mirror.mysql.customDataTypePatterns";
  public static final String MIRROR_DB_ORACLE_CUSTOM_DATA_TYPE_PATTERNS = "mirror.oracle.customDataTypePatterns";
  public static final String MIRROR_DB_POSTGRES_CUSTOM_DATA_TYPE_PATTERNS = "mirror.postgres.customDataTypePatterns";
  public static final String MIRROR_DB_REDSHIFT_CUSTOM_DATA_TYPE_PATTERNS = "mirror.redshift.customDataTypePatterns";
  public static final String MIRROR_DB_SNOWFLAKE_CUSTOM_DATA_TYPE_PATTERNS = "mirror.snowflake.customDataTypePatterns";
  public static final String MIRROR_DB_POSTGRES_DROP_TABLE_USES_CASCADE = "mirror.postgres.dropTableUsesCascade";
  /**
   * Despite the MIRROR_DB_ prefix of the names, both keys live under mirror.azure_storage. A
   * lookup on that prefix therefore returns them together with the Azure Connector block further
   * down.
   */
  public static final String MIRROR_DB_AZURE_STORAGE_STORAGE_DELETE_BATCH_SIZE = "mirror.azure_storage.deleteBatchSize";
  public static final String MIRROR_DB_AZURE_STORAGE_STORAGE_USE_HIERARCHICAL_NAMESPACE = "mirror.azure_storage.useHierarchicalNamespace";
  /**
   * lordeTia.mirrorTable also holds the skipFailingRecords, timezone and truncation keys declared
   * later, so a prefix on it covers more than these store-as flags.
   */
  public static final String STORE_GLIDE_DURATION_AS_NUMBER = "lordeTia.mirrorTable.storeGlideDurationAsNumber";
  public static final String STORE_TIMER_AS_NUMBER = "lordeTia.mirrorTable.storeTimerAsNumber";
  public static final String STORE_SCHEDULE_DATE_TIME_AS_DATETIME = "lordeTia.mirrorTable.storeScheduleDateTimeAsDatetime";
  /**
   * lordeTia.mirrorTable.storeJsonAsJson is a plain text prefix of the JSONB key on the next line.
   * A startsWith test on it, without an end check, matches both.
   */
  public static final String STORE_JSON_AS_JSON = "lordeTia.mirrorTable.storeJsonAsJson";
  public static final String STORE_JSON_AS_JSONB = "lordeTia.mirrorTable.storeJsonAsJsonb";
  /**
   * This key starts with lowercase lordetia, unlike the lordeTia keys, so a search or prefix
   * match on lordeTia. misses it. STARTTLS is the SMTP command that upgrades a plain connection
   * to TLS.
   */
  public static final String SMTP_USE_STARTTLS = "lordetia.mail.server.starttls";
  /**
   * The retention keys share lordeTia.logs.retention. active, cleanupDb and cleanupAfter are
   * siblings, so none is a prefix of another.
   */
  public static final String LOGS_CLEANUP_JOB_ACTIVE = "lordeTia.logs.retention.active";
  public static final String LOGS_CLEANUP_JOB_CLEANUP_DB = "lordeTia.logs.retention.cleanupDb";
  public static final String LOGS_CLEANUP_JOB_CLEANUP_AFTER = "lordeTia.logs.retention.cleanupAfter";
  /**
   * These two keys, both under lordeTia.tasks.countRecordsAfterSynchronization, are the only
   * lordeTia.tasks keys in this file.
   */
  public static final String CONSISTENCY_CHECK_ACTIVE = "lordeTia.tasks.countRecordsAfterSynchronization.active";
  public static final String CONSISTENCY_CHECK_ISSUE_WARNINGS = "lordeTia.tasks.countRecordsAfterSynchronization.issueWarnings";
  /**
   * The limit key appends Limit with no dot, so lordeTia.mirrorTable.skipFailingRecords is a text
   * prefix of it. An exact lookup keeps the two apart, but a startsWith test on the first also
   * hits the second.
   */
  public static final String SKIP_FAILING_RECORDS_ACTIVE = "lordeTia.mirrorTable.skipFailingRecords";
  public static final String SKIP_FAILING_RECORDS_LIMIT = "lordeTia.mirrorTable.skipFailingRecordsLimit";
  /**
   * The constant ends in _ACTIVE, but the key text ends at cleanAndSyncToTmpTable with no active
   * segment.
   */
  public static final String REPLICATION_ALGORITHM_CLEAN_AND_SYNC_TO_TMP_TABLE_ACTIVE = "lordeTia.replication.cleanAndSyncToTmpTable";

  public static final String DATETIME_SETTINGS_MIRROR_DATA_TIMEZONE = "lordeTia.mirrorTable.timeZone";
  public static final String DATETIME_SETTINGS_USE_DATA_TYPES_WITH_TIMEZONE = "lordeTia.mirrorTable.storeDateTimeWithLocalTimezone";


  /**
   * All four vendor keys extend wizard.defaults.serviceNow.vendor. The host key is a text prefix
   * of hostRegex, so a startsWith on ...vendor.host without an end check matches both.
   */
  public static final String SETTINGS_SERVICE_NOW_VENDOR_HOST_REGEX = "wizard.defaults.serviceNow.vendor.hostRegex";
  public static final String SETTINGS_SERVICE_NOW_VENDOR_HOST = "wizard.defaults.serviceNow.vendor.host";
  public static final String SETTINGS_SERVICE_NOW_VENDOR_NAME = "wizard.defaults.serviceNow.vendor.name";
  public static final String SETTINGS_SERVICE_NOW_VENDOR_PASSWORD = "wizard.defaults.serviceNow.vendor.password";

  /**
   * serviceNow.number.of.records is the prefix of its three default keys, each adding one segment.
   * serviceNow.number.of.keys is a sibling under serviceNow.number.of, so a prefix on ...records
   * does not cover it.
   */
  public static final String SERVICE_NOW_BATCH_SIZE = "serviceNow.number.of.records";
  public static final String SERVICE_NOW_BATCH_SIZE_DEFAULT_SOAP = "serviceNow.number.of.records.soapDefault";
  public static final String SERVICE_NOW_BATCH_SIZE_DEFAULT_REST = "serviceNow.number.of.records.restDefault";
  public static final String SERVICE_NOW_BATCH_SIZE_DEFAULT_PERFORMANCE = "serviceNow.number.of.records.performanceDefault";
  public static final String SERVICE_NOW_KEY_BATCH_SIZE = "serviceNow.number.of.keys";


  /**
   * This key is under lordeTia.attachment. It is separate from mirror.local.directory.attachments
   * in the Local Connector block.
   */
  public static final String ATTACHMENT_ROOT_DIR = "lordeTia.attachment.rootDir";
  /**
   * The retention key has a trailing default segment, so
   * lordeTia.replication.backup.retentionPeriod by itself is not a key here.
   */
  public static final String BACKUP_DEFAULT_RETENTION_PERIOD = "lordeTia.replication.backup.retentionPeriod.default";
  public static final String BACKUP_ROOT_DIR = "lordeTia.replication.backup.dir";
  public static final String DATA_ARCHIVING_SUPPORT_ENABLED = "lordeTia.replication.dataArchiving.enabled";
  /**
   * The check type and check result are sibling keys under lordeTia.aggregate, the only two with
   * that prefix.
   */
  public static final String AGGREGATE_PLUGIN_AVAILABILITY_CHECK_TYPE = "lordeTia.aggregate.availabilityCheckType";
  public static final String AGGREGATE_PLUGIN_AVAILABILITY_CHECK_RESULT = "lordeTia.aggregate.availabilityCheckResult";
  public static final String INDEX_REPLICATION_ACTIVE = "lordeTia.replication.index.active";
  public static final String INDEX_SYS_ID_CONSTRAINT_TYPE = "lordeTia.replication.index.sysIdConstraintType";
  /**
   * Every backward-compatibility key here starts with lordeTia.backwardCompatibility. and ends in
   * .finished, except the two .enabled keys further down.
   */
  public static final String BACKWARD_COMPATIBILITY_LATEST_COLUMNS_FINISHED = "lordeTia.backwardCompatibility.latestColumns.finished";
  public static final String BACKWARD_COMPATIBILITY_EXCLUDED_COLUMNS_FINISHED = "lordeTia.backwardCompatibility.excludedColumns.finished";
  /**
   * The constant name lacks _FINISHED, but the key ends in .finished. It shares the stem
   * lordeTia.backwardCompatibility.deprecatedNameMapping with the .enabled key declared later.
   */
  public static final String BACKWARD_COMPATIBILITY_DEPRECATED_NAME_MAPPING = "lordeTia.backwardCompatibility.deprecatedNameMapping.finished";
  public static final String BACKWARD_COMPATIBILITY_ASYNC_SYNCHRONIZATION = "lordeTia.backwardCompatibility.asyncSynchronization.finished";
  /**
   * lordeTia.backwardCompatibility.sso is a text prefix of the sso2 and sso3 keys, though the full
   * sso.finished key is not.
   */
  public static final String BACKWARD_COMPATIBILITY_SSO_FINISHED = "lordeTia.backwardCompatibility.sso.finished";
  public static final String BACKWARD_COMPATIBILITY_SSO_2_FINISHED = "lordeTia.backwardCompatibility.sso2.finished";
  public static final String BACKWARD_COMPATIBILITY_SSO_3_FINISHED = "lordeTia.backwardCompatibility.sso3.finished";
  /**
   * Though the text contains mirror.mssql, the key starts with lordeTia.backwardCompatibility,
   * so prefix matches on mirror.mssql do not reach it.
   */
  public static final String BACKWARD_COMPATIBILITY_SQL_SERVER_WINDOWS_AUTH = "lordeTia.backwardCompatibility.mirror.mssql.windAuth.finished";
  /**
   * mirrorJdbcDatabase is a single camel-case segment. It does not overlap the
   * mirror.jdbc.database key behind MIRROR_DB_DATABASE_NAME.
   */
  public static final String BACKWARD_COMPATIBILITY_MIRROR_DB_DATABASE_NAME = "lordeTia.backwardCompatibility.mirrorJdbcDatabase.finished";
  public static final String BACKWARD_COMPATIBILITY_KEYWORD_SUFFIX = "lordeTia.backwardCompatibility.keywordSuffix.finished";
  public static final String BACKWARD_COMPATIBILITY_DOMAIN_ID_DV = "lordeTia.backwardCompatibility.domainIdDisplayValue.finished";
  public static final String BACKWARD_COMPATIBILITY_SNOWFLAKE_KEY_PAIR = "lordeTia.backwardCompatibility.snowflake.keyPair.finished";
  /**
   * These two end in .enabled where their neighbours end in .finished, so a filter on the
   * .finished suffix skips them.
   */
  public static final String BACKWARD_COMPATIBILITY_DEPRECATED_NAME_MAPPING_ENABLED = "lordeTia.backwardCompatibility.deprecatedNameMapping.enabled";
  public static final String BACKWARD_COMPATIBILITY_DB_READ_BATCH_SIZE_ENABLED = "lordeTia.backwardCompatibility.dbReadBatchSize.enabled";
  public static final String BACKWARD_COMPATIBILITY_MARIA_DB_DRIVER_FINISHED = "lordeTia.backwardCompatibility.mariaDbDriver.finished";
  public static final String BACKWARD_COMPATIBILITY_MIRROR_DB_FINISHED = "lordeTia.backwardCompatibility.mirrorDb.finished";
  public static final String BACKWARD_COMPATIBILITY_OAUTH_ROPC_FINISHED = "lordeTia.backwardCompatibility.oauthRopc.finished";
  /**
   * This key shares only its emptyValuesAsNull segment with
   * lordeTia.replication.intermediaryFile.emptyValuesAsNull further down. The two are distinct
   * keys.
   */
  public static final String BACKWARD_COMPATIBILITY_EMPTY_VALUES_AS_NULL_FINISHED = "lordeTia.backwardCompatibility.emptyValuesAsNull.finished";
  public static final String BACKWARD_COMPATIBILITY_SUGGESTION_FIELDS_DISPLAY_VALUE_FINISHED = "lordeTia.backwardCompatibility.suggestionFieldsDisplayValue.finished";
  /**
   * This flag is under serviceNow.dataTypes, unlike the lordeTia keys around it. Its
   * backward-compatibility marker just above is under lordeTia.backwardCompatibility.
   */
  public static final String SUGGESTION_FIELDS_HAVE_DISPLAY_VALUE = "serviceNow.dataTypes.suggestionFieldsHaveDisplayValue";
  public static final String SCHEDULER_CLEAR_AND_RESCHEDULE_ALL_SYNCS = "lordeTia.scheduler.clearSchedulerAndRescheduleAllSyncs";


  /**
   * lordeTia.securityRealm is both a key and the text prefix of
   * lordeTia.securityRealm.allowDatabaseRealm, so a prefix lookup on the first returns both.
   */
  public static final String SECURITY_REALM = "lordeTia.securityRealm";
  public static final String SECURITY_REALM_SIDE_DOOR = "lordeTia.securityRealm.allowDatabaseRealm";

  /**
   * The role source sits at lordeTia.auth.sso.role. The signing algorithm and fallback roles sit
   * one branch over, under lordeTia.auth.sso.saml.
   */
  public static final String SSO_ROLE_SOURCE = "lordeTia.auth.sso.role.source";
  public static final String SSO_SIGNING_ALGORITHM = "lordeTia.auth.sso.saml.signature.algorithm";
  public static final String SSO_FALLBACK_ROLES = "lordeTia.auth.sso.saml.role.fallbackRoles";
  public static final String PRINT_STATS_TO_ACTIVITY_LOGS_AND_SERVER_LOG = "lordeTia.stats.logToActivityLog";
  public static final String USER_DATA_TYPE_MAPPING_OVERRIDES_PATH = "lordeTia.userDataTypeMappingOverrides";
  public static final String ACTIVITY_LOGS_DIR = "lordeTia.activityLog.dir";

  public static final String SERVICE_NOW_API_TYPE = "serviceNow.api.type";

  public static final String SETTINGS_LOGS_SHOW = "lordeTia.settings.logs.showLogsInSettings";
  /**
   * lordeTia.audit is also the stem of lordeTia.audit.auditSyncErrorsAndWarnings near the end, so
   * a prefix scan on it returns both audit flags.
   */
  public static final String AUDIT_ON_H2_SUPPORTED = "lordeTia.audit.embeddedDbSupportEnabled";

  public static final String CHECK_UPDATES_DIFF = "lordeTia.replication.diffSync.checkUpdates";
  public static final String CHECK_UPDATES_DB = "lordeTia.replication.databaseCheckUpdates";

  /**
   * Counting fillInEmptyStringAsDefaultValue further down, three keys sit under
   * lordeTia.replication.autoSchemaUpdate. fillInDefaultValue is not a text prefix of the
   * empty-string key.
   */
  public static final String AUTO_SCHEMA_UPDATE_FILL_IN_DEFAULT_VALUE = "lordeTia.replication.autoSchemaUpdate.fillInDefaultValue";
  public static final String AUTO_SCHEMA_UPDATE_KEEP_DELETED_COLUMNS = "lordeTia.replication.autoSchemaUpdate.keepDeletedColumns";

  /**
   * lordeTia.replication.delete.type is a sibling of the flagColumn keys, not their parent. The
   * custom-name key ends in .name rather than a customName segment.
   */
  public static final String RECORDS_DELETE = "lordeTia.replication.delete.type";
  public static final String RECORDS_DELETE_FLAG_COLUMN_ENABLED = "lordeTia.replication.delete.flagColumn.enabled";
  public static final String RECORDS_DELETE_FLAG_COLUMN_VALUE = "lordeTia.replication.delete.flagColumn.value";
  public static final String RECORDS_DELETE_FLAG_COLUMN_DATA_TYPE = "lordeTia.replication.delete.flagColumn.dataType";
  public static final String RECORDS_DELETE_FLAG_COLUMN_CUSTOM_NAME = "lordeTia.replication.delete.flagColumn.name";

  /**
   * The plural useIntermediaryFiles and the singular intermediaryFile segment differ, so a prefix
   * on the first does not cover the emptyValuesAsNull key.
   */
  public static final String USE_INTERMEDIARY_FILES = "lordeTia.replication.useIntermediaryFiles";
  public static final String INTERMEDIARY_FILE_EMPTY_VALUES_AS_NULL = "lordeTia.replication.intermediaryFile.emptyValuesAsNull";
  /**
   * Despite its place here, this key belongs with the autoSchemaUpdate keys above, under
   * lordeTia.replication.autoSchemaUpdate. It is also separate from the intermediaryFile
   * empty-values key just above.
   */
  public static final String AUTO_SCHEMA_UPDATE_FILL_IN_EMPTY_STRING_AS_DEFAULT_VALUE = "lordeTia.replication.autoSchemaUpdate.fillInEmptyStringAsDefaultValue";

  public static final String USE_MERGE_INSTEAD_OF_UPSERT = "lordeTia.replication.useMergeInsteadOfUpsert";

  // ##########################
  // DB configuration
  // ##########################
  public static final String MIRROR_DB_CONNECTION_TIMEOUT = "mirror.jdbc.connectTimeout";
  /**
   * The connect, socket and query timeouts sit under mirror.jdbc, which they share with the core
   * connection keys and the c3p0 pool keys. The connection constant maps to the connectTimeout
   * segment.
   */
  public static final String MIRROR_DB_SOCKET_TIMEOUT = "mirror.jdbc.socketTimeout";
  public static final String MIRROR_DB_QUERY_TIMEOUT = "mirror.jdbc.queryTimeout";
  public static final String MIRROR_DB_USE_SERIALIZABLE_ACCESS_DELETE = "mirror.database.useSerializableAccess.delete";
  public static final String MIRROR_DB_CLEAN_DATA_WITH_DELETE = "mirror.database.cleanDataWithDeleteCommand";
  /**
   * This key extends mirror.database.batchSize, so a prefix match on MIRROR_BATCH_SIZE picks it up
   * along with the batch keys near the top.
   */
  public static final String MIRROR_DB_COPY_FROM_TABLE_TO_TABLE = "mirror.database.batchSize.copyFromTableToTable";
  public static final String MIRROR_DB_USE_DATABASE = "mirror.database.useDatabase";
  /**
   * The key wraps the text spring.jdbc.getParameterType.ignore between mirror. and .useProp. It is
   * therefore a different string from the Spring JDBC setting of that name.
   */
  public static final String MIRROR_DB_SPRING_JDBC_GET_PARAMETER_TYPE = "mirror.spring.jdbc.getParameterType.ignore.useProp";

  // ##########################
  // Mirror DB core properties
  // ##########################
  public static final String MIRROR_DB_USE_CONNECTION_STRING = "mirror.jdbc.useConnectionString";
  /**
   * The URL key, the useConnectionString switch above it, and the encryption, database, account,
   * username, password and schema keys below are each one segment under mirror.jdbc.
   */
  public static final String MIRROR_DB_JDBC_URL = "mirror.jdbc.url";
  public static final String MIRROR_DB_ENCRYPTION = "mirror.jdbc.encryption";
  public static final String MIRROR_DB_DATABASE_NAME = "mirror.jdbc.database";
  public static final String MIRROR_DB_ACCOUNT_NAME = "mirror.jdbc.account";
  public static final String MIRROR_DB_USER_NAME = "mirror.jdbc.username";
  public static final String MIRROR_DB_PASSWORD = "mirror.jdbc.password";
  public static final String MIRROR_DB_SCHEMA = "mirror.jdbc.schema";
  /**
   * Each proxy key adds one segment to mirror.jdbc.proxy. They form a separate set from the
   * lordeTia.proxy keys in SERVICE_NOW_PROXY_PROPERTIES.
   */
  public static final String MIRROR_DB_PROXY_ENABLED = "mirror.jdbc.proxy.enabled";
  public static final String MIRROR_DB_PROXY_AUTH_SCHEME = "mirror.jdbc.proxy.authScheme";
  public static final String MIRROR_DB_PROXY_HOST = "mirror.jdbc.proxy.host";
  public static final String MIRROR_DB_PROXY_PORT = "mirror.jdbc.proxy.port";
  public static final String MIRROR_DB_PROXY_USER = "mirror.jdbc.proxy.user";
  public static final String MIRROR_DB_PROXY_PASSWORD = "mirror.jdbc.proxy.password";

  /**
   * All three retry keys extend mirror.jdbc.retry, and the interval and multiplier go one level
   * deeper under mirror.jdbc.retry.backoff. None of them overlaps the mirror.<db>.retryOn keys.
   */
  public static final String MIRROR_DB_RETRY_MAX_ATTEMPTS = "mirror.jdbc.retry.maxAttempts";
  public static final String MIRROR_DB_RETRY_BACKOFF_INTERVAL = "mirror.jdbc.retry.backoff.interval";
  public static final String MIRROR_DB_RETRY_BACKOFF_MULTIPLIER = "mirror.jdbc.retry.backoff.multiplier";

  // ##########################
  // MSSQL
  // ##########################
  public static final String MIRROR_MSSQL_USE_UNICODE = "mirror.mssql.useUnicode";
  /**
   * The shape mirror.<db>.jdbc.url.param is shared with the synapse, postgres and snowflake URL
   * parameter keys.
   */
  public static final String MIRROR_MSSQL_JDBC_URL_PARAMS = "mirror.mssql.jdbc.url.param";

  // ##########################
  // Synapse specific properties
  // ##########################
  public static final String MIRROR_SYNAPSE_USE_UNICODE = "mirror.synapse.useUnicode";
  public static final String MIRROR_SYNAPSE_JDBC_URL_PARAMS = "mirror.synapse.jdbc.url.param";
  /**
   * These Synapse keys are under mirror.synapse.azure, not mirror.azure_storage. Even so,
   * accountName, accountKey, sasToken, containerName, managedIdentityClientId, fileMaxRows,
   * endpointUrl and blobUrl appear as last segments in both.
   */
  public static final String MIRROR_SYNAPSE_AZURE_ACCOUNT_NAME = "mirror.synapse.azure.accountName";
  public static final String MIRROR_SYNAPSE_AZURE_ACCOUNT_KEY = "mirror.synapse.azure.accountKey";
  public static final String MIRROR_SYNAPSE_AZURE_SAS_TOKEN = "mirror.synapse.azure.sasToken";
  public static final String MIRROR_SYNAPSE_AZURE_CONTAINER_NAME = "mirror.synapse.azure.containerName";
  public static final String MIRROR_SYNAPSE_AZURE_MANAGED_IDENTITY_CLIENT_ID = "mirror.synapse.azure.managedIdentityClientId";
  public static final String MIRROR_SYNAPSE_AZURE_FILE_MAX_ROWS = "mirror.synapse.azure.fileMaxRows";
  /**
   * The HTTP keys sit one level deeper, under mirror.synapse.azure.http. The timeout constant is
   * just TRY_TIMEOUT, but its key ends in tryTimeoutInSeconds.
   */
  public static final String MIRROR_SYNAPSE_AZURE_MAX_TRIES = "mirror.synapse.azure.http.maxTries";
  public static final String MIRROR_SYNAPSE_AZURE_TRY_TIMEOUT = "mirror.synapse.azure.http.tryTimeoutInSeconds";
  public static final String MIRROR_SYNAPSE_AZURE_STORAGE_ENDPOINT_URL = "mirror.synapse.azure.endpointUrl";
  public static final String MIRROR_SYNAPSE_AZURE_STORAGE_BLOB_URL = "mirror.synapse.azure.blobUrl";
  public static final String MIRROR_SYNAPSE_AZURE_STORAGE_AUTH_TYPE = "mirror.synapse.azure.storageAuthType";
  public static final String MIRROR_SYNAPSE_AZURE_AUTHENTICATION_CHOICE = "mirror.synapse.azure.authenticationChoice";
  /**
   * This key sits directly under mirror.synapse, not under .azure. Redshift and fabric_warehouse
   * each have their own copyIntoStrategy key.
   */
  public static final String MIRROR_SYNAPSE_COPY_INTO_STRATEGY = "mirror.synapse.copyIntoStrategy";

  // ##########################
  // REDSHIFT S3 specific properties
  // ##########################
  public static final String MIRROR_REDSHIFT_S3_AUTHENTICATION_CHOICE = "mirror.redshift.s3.authenticationChoice";
  /**
   * These keys extend mirror.redshift.s3, but copyIntoStrategy at the end of the block is directly
   * under mirror.redshift. A prefix on mirror.redshift.s3 therefore does not return it.
   */
  public static final String MIRROR_REDSHIFT_S3_ACCESS_KEY = "mirror.redshift.s3.accessKey";
  public static final String MIRROR_REDSHIFT_S3_SECRET_KEY = "mirror.redshift.s3.secretKey";
  public static final String MIRROR_REDSHIFT_S3_BUCKET_NAME = "mirror.redshift.s3.bucketName";
  public static final String MIRROR_REDSHIFT_S3_REGION = "mirror.redshift.s3.region";
  public static final String MIRROR_REDSHIFT_S3_FILE_MAX_ROWS = "mirror.redshift.s3.fileMaxRows";
  public static final String MIRROR_REDSHIFT_COPY_INTO_STRATEGY  = "mirror.redshift.copyIntoStrategy";

  // ##########################
  // S3 specific properties
  // ##########################
  public static final String MIRROR_S3_S3_AUTHENTICATION_CHOICE = "mirror.s3.s3.authenticationChoice";
  /**
   * Keys in this block repeat the s3 segment, as in mirror.s3.s3.accessKey, so mirror.s3.accessKey
   * would be a different key.
   */
  public static final String MIRROR_S3_S3_ACCESS_KEY = "mirror.s3.s3.accessKey";
  public static final String MIRROR_S3_S3_SECRET_KEY = "mirror.s3.s3.secretKey";
  public static final String MIRROR_S3_S3_BUCKET_NAME = "mirror.s3.s3.bucketName";
  public static final String MIRROR_S3_S3_REGION = "mirror.s3.s3.region";
  public static final String MIRROR_S3_S3_FILE_MAX_ROWS = "mirror.s3.s3.fileMaxRows";
  public static final String MIRROR_S3_S3_RETRIEVE_ROW_COUNT_BEFORE_DELETE = "mirror.s3.s3.retrieveRowCountBeforeDelete";

  /**
   * This key is under mirror.cloudStorage.local and shares no prefix with the
   * mirror.local.directory keys.
   */
  public static final String MIRROR_CLOUD_STORAGE_LOCAL_USE_COMPRESSION = "mirror.cloudStorage.local.useCompression";

  // ##########################
  // Postgres specific properties
  // ##########################
  public static final String MIRROR_POSTGRES_JDBC_URL_PARAMS = "mirror.postgres.jdbc.url.param";

  // ##########################
  // Azure Connector
  // ##########################
  public static final String MIRROR_AZURE_STORAGE_ACCOUNT_NAME = "mirror.azure_storage.accountName";
  /**
   * These credential keys share mirror.azure_storage with the deleteBatchSize and
   * useHierarchicalNamespace keys declared near the top.
   */
  public static final String MIRROR_AZURE_STORAGE_ACCOUNT_KEY = "mirror.azure_storage.accountKey";
  public static final String MIRROR_AZURE_STORAGE_SAS_TOKEN = "mirror.azure_storage.sasToken";
  public static final String MIRROR_AZURE_STORAGE_CLIENT_ID = "mirror.azure_storage.clientId";
  public static final String MIRROR_AZURE_STORAGE_CLIENT_SECRET = "mirror.azure_storage.clientSecret";
  public static final String MIRROR_AZURE_STORAGE_CONTAINER_NAME = "mirror.azure_storage.containerName";
  public static final String MIRROR_AZURE_STORAGE_FILE_MAX_ROWS = "mirror.azure_storage.fileMaxRows";
  public static final String MIRROR_AZURE_STORAGE_RETRIEVE_ROW_COUNT_BEFORE_DELETE = "mirror.azure_storage.retrieveRowCountBeforeDelete";
  public static final String MIRROR_AZURE_STORAGE_ENDPOINT_URL = "mirror.azure_storage.endpointUrl";
  public static final String MIRROR_AZURE_STORAGE_BLOB_URL = "mirror.azure_storage.blobUrl";
  public static final String MIRROR_AZURE_STORAGE_FABRIC_ENDPOINT = "mirror.azure_storage.fabricEndpoint";
  public static final String MIRROR_AZURE_STORAGE_TRY_TIMEOUT_IN_SECONDS = "mirror.azure_storage.http.tryTimeoutInSeconds";
  /**
   * Each .tester key is its base key plus one segment, as with mirror.azure_storage.http.maxTries
   * and mirror.azure_storage.http.maxTries.tester. A prefix on the base therefore also matches the
   * tester variant.
   */
  public static final String MIRROR_AZURE_STORAGE_TRY_TIMEOUT_IN_SECONDS_TESTER = "mirror.azure_storage.http.tryTimeoutInSeconds.tester";
  public static final String MIRROR_AZURE_STORAGE_MAX_TRIES = "mirror.azure_storage.http.maxTries";
  public static final String MIRROR_AZURE_STORAGE_MAX_TRIES_TESTER = "mirror.azure_storage.http.maxTries.tester";
  public static final String MIRROR_AZURE_STORAGE_AUTHENTICATION_CHOICE = "mirror.azure_storage.authenticationChoice";
  public static final String MIRROR_AZURE_STORAGE_MANAGED_IDENTITY_CLIENT_ID = "mirror.azure_storage.managedIdentityClientId";

  /**
   * Apart from isFabric, these keys and fabricEndpoint have same-named last segments under
   * mirror.fabric_warehouse. lakehouse is a plain text prefix of lakehouseDir.
   */
  public static final String MIRROR_AZURE_STORAGE_IS_FABRIC = "mirror.azure_storage.isFabric";
  public static final String MIRROR_AZURE_STORAGE_TENANT_ID = "mirror.azure_storage.tenantId";
  public static final String MIRROR_AZURE_STORAGE_WORKSPACE = "mirror.azure_storage.workspace";
  public static final String MIRROR_AZURE_STORAGE_LAKEHOUSE = "mirror.azure_storage.lakehouse";
  public static final String MIRROR_AZURE_STORAGE_LAKEHOUSE_DIR = "mirror.azure_storage.lakehouseDir";

  // ##########################
  // GCP Connector
  // ##########################
  public static final String MIRROR_GCP_STORAGE_FILE_MAX_ROWS = "mirror.gcp_storage.fileMaxRows";
  /**
   * These GCP keys reuse last segments from the Azure connector: fileMaxRows, http.maxTries,
   * http.tryTimeoutInSeconds and retrieveRowCountBeforeDelete.
   */
  public static final String MIRROR_GCP_STORAGE_MAX_TRIES = "mirror.gcp_storage.http.maxTries";
  public static final String MIRROR_GCP_STORAGE_RETRIEVE_ROW_COUNT_BEFORE_DELETE = "mirror.gcp_storage.retrieveRowCountBeforeDelete";
  public static final String MIRROR_GCP_STORAGE_BUCKET_NAME = "mirror.gcp_storage.bucketName";
  public static final String MIRROR_GCP_STORAGE_SERVICE_ACCOUNT_KEY = "mirror.gcp_storage.serviceAccountKey";
  public static final String MIRROR_GCP_STORAGE_TRY_TIMEOUT_IN_SECONDS = "mirror.gcp_storage.http.tryTimeoutInSeconds";
  public static final String MIRROR_GCP_STORAGE_FAIL_IF_INIT_FAILS = "mirror.gcp_storage.failIfInitializationFails";

  // ##########################
  // Local Connector
  // ##########################
  public static final String MIRROR_LOCAL_DIR = "mirror.local.directory";
  /**
   * Each sub-directory key is mirror.local.directory plus one segment, so the base key is a prefix
   * of all four.
   */
  public static final String MIRROR_LOCAL_ATTACHMENTS_SUB_DIR = "mirror.local.directory.attachments";
  public static final String MIRROR_LOCAL_BACKUPS_SUB_DIR = "mirror.local.directory.backups";
  public static final String MIRROR_LOCAL_ARCHIVES_SUB_DIR = "mirror.local.directory.archives";
  public static final String MIRROR_LOCAL_REPLICAS_SUB_DIR = "mirror.local.directory.replicas";

  // ##########################
  // Snowflake Properties
  // ##########################
  public static final String MIRROR_SNOWFLAKE_AUTHENTICATION_CHOICE = "mirror.snowflake.authenticationChoice";
  /**
   * All Snowflake keys here extend mirror.snowflake by one segment, except the URL parameter key
   * with its jdbc.url.param tail. privateKeyFile is a text prefix of privateKeyFilePassword.
   */
  public static final String MIRROR_SNOWFLAKE_TABLE_TYPE = "mirror.snowflake.tableType";
  public static final String MIRROR_SNOWFLAKE_DROP_ICEBERG_TABLE_USES_PURGE = "mirror.snowflake.dropIcebergTableUsesPurge";
  public static final String MIRROR_SNOWFLAKE_PRIVATE_KEY_FILE = "mirror.snowflake.privateKeyFile";
  public static final String MIRROR_SNOWFLAKE_PRIVATE_KEY_FILE_PASSWORD = "mirror.snowflake.privateKeyFilePassword";
  public static final String MIRROR_SNOWFLAKE_PAT = "mirror.snowflake.pat";
  public static final String MIRROR_SNOWFLAKE_JDBC_URL_PARAM = "mirror.snowflake.jdbc.url.param";

  // ##########################
  // Fabric Warehouse Properties
  // ##########################
  public static final String MIRROR_FABRIC_WAREHOUSE_FILE_MAX_ROWS = "mirror.fabric_warehouse.fileMaxRows";
  /**
   * The keys in this block sit at two depths. endpointUrl, blobUrl and storageAuthType are under
   * mirror.fabric_warehouse.azure, the retry and timeout keys are under
   * mirror.fabric_warehouse.http, and the rest are one segment under mirror.fabric_warehouse.
   */
  public static final String MIRROR_FABRIC_WAREHOUSE_MAX_TRIES = "mirror.fabric_warehouse.http.maxTries";
  public static final String MIRROR_FABRIC_WAREHOUSE_TRY_TIMEOUT = "mirror.fabric_warehouse.http.tryTimeoutInSeconds";
  public static final String MIRROR_FABRIC_WAREHOUSE_STORAGE_ENDPOINT_URL = "mirror.fabric_warehouse.azure.endpointUrl";
  public static final String MIRROR_FABRIC_WAREHOUSE_STORAGE_BLOB_URL = "mirror.fabric_warehouse.azure.blobUrl";
  public static final String MIRROR_FABRIC_WAREHOUSE_STORAGE_FABRIC_ENDPOINT = "mirror.fabric_warehouse.fabricEndpoint";
  public static final String MIRROR_FABRIC_WAREHOUSE_STORAGE_AUTH_TYPE = "mirror.fabric_warehouse.azure.storageAuthType";
  public static final String MIRROR_FABRIC_WAREHOUSE_CONTAINER_NAME = "mirror.fabric_warehouse.containerName";
  public static final String MIRROR_FABRIC_WAREHOUSE_WAREHOUSE = "mirror.fabric_warehouse.warehouse";
  public static final String MIRROR_FABRIC_WAREHOUSE_TENANT_ID = "mirror.fabric_warehouse.tenantId";
  public static final String MIRROR_FABRIC_WAREHOUSE_WORKSPACE = "mirror.fabric_warehouse.workspace";
  public static final String MIRROR_FABRIC_WAREHOUSE_LAKEHOUSE = "mirror.fabric_warehouse.lakehouse";
  public static final String MIRROR_FABRIC_WAREHOUSE_LAKEHOUSE_DIR = "mirror.fabric_warehouse.lakehouseDir";
  public static final String MIRROR_FABRIC_WAREHOUSE_AUTHENTICATION_CHOICE = "mirror.fabric_warehouse.authenticationChoice";
  /**
   * clientId and clientSecret parallel mirror.azure_storage.clientId and
   * mirror.azure_storage.clientSecret in the Azure Connector block.
   */
  public static final String MIRROR_FABRIC_WAREHOUSE_CLIENT_ID = "mirror.fabric_warehouse.clientId";
  public static final String MIRROR_FABRIC_WAREHOUSE_CLIENT_SECRET = "mirror.fabric_warehouse.clientSecret";
  public static final String MIRROR_FABRIC_WAREHOUSE_DELETE_BATCH_SIZE = "mirror.fabric_warehouse.deleteBatchSize";
  public static final String MIRROR_FABRIC_WAREHOUSE_COPY_INTO_STRATEGY  = "mirror.fabric_warehouse.copyIntoStrategy";
  /**
   * The constant name drops WAREHOUSE, but the key is still under mirror.fabric_warehouse.
   */
  public static final String MIRROR_FABRIC_STRING_MAPPING_BYTES_PER_CHAR  = "mirror.fabric_warehouse.stringMappingBytesPerCharacter";


  // ##########################
  // ServiceNow properties
  // ##########################

  // Thread pool size for data transfer properties
  public static final String DP_THREAD_POOL_SIZE = "serviceNow.asyncWorker.dp.threadPool.size";
  /**
   * host, username, password and authType are flat one-segment keys under serviceNow. The thread
   * pool key above sits four segments below serviceNow.
   */
  public static final String SERVICE_NOW_HOST = "serviceNow.host";
  public static final String SERVICE_NOW_USERNAME = "serviceNow.username";
  public static final String SERVICE_NOW_PASSWORD = "serviceNow.password";
  public static final String SERVICE_NOW_AUTH_TYPE = "serviceNow.authType";
  // OAuth2 props
  public static final String SERVICE_NOW_OAUTH2_TOKEN_PROVIDER_URI = "serviceNow.oauth2.accessTokenUri";
  /**
   * The OAuth2 keys all extend serviceNow.oauth2. The token provider constant just above maps to
   * the accessTokenUri segment.
   */
  public static final String SERVICE_NOW_OAUTH2_SCOPES = "serviceNow.oauth2.scopes";
  public static final String SERVICE_NOW_OAUTH2_FLOW = "serviceNow.oauth2.flow";
  public static final String SERVICE_NOW_OAUTH2_CLIENT_ID = "serviceNow.oauth2.clientId";
  public static final String SERVICE_NOW_OAUTH2_CLIENT_SECRET = "serviceNow.oauth2.clientSecret";
  // Read replica
  public static final String SERVICE_NOW_READ_REPLICA_ENABLED = "serviceNow.readReplica.enabled";
  public static final String SERVICE_NOW_READ_REPLICA_NAME = "serviceNow.readReplica.name";

  // Proxy properties
  public static final ImmutableList<String> SERVICE_NOW_PROXY_PROPERTIES = ImmutableList.of(
      "lordeTia.proxy.enabled",
      "lordeTia.proxy.httpHost",
      "lordeTia.proxy.httpPort",
      "lordeTia.proxy.useCredentials",
      "lordeTia.proxy.httpUser",
      "lordeTia.proxy.httpHost",
      "lordeTia.proxy.httpPassword"
  );
  /**
   * SERVICE_NOW_PROXY_PROPERTIES above returns its keys in the order written. ImmutableList.of
   * throws NullPointerException for a null element.
   */
  public static final String CACHE_CLEAR_BEFORE_SYNC = "lordeTia.cache.clearBeforeSynchronization";
  public static final String OPTION_TRUNCATION = "lordeTia.mirrorTable.truncation";
  /**
   * The node discovery keys share lordeTia.nodeDiscovery. serviceNowNodes sits one level deeper,
   * under lordeTia.nodeDiscovery.info.
   */
  public static final String NODE_DISCOVERY_CRON = "lordeTia.nodeDiscovery.cron";
  public static final String NODE_DISCOVERY_STARTUP_DELAY = "lordeTia.nodeDiscovery.startupDelayInSeconds";
  public static final String NODE_DISCOVERY_SERVICE_NOW_NODES = "lordeTia.nodeDiscovery.info.serviceNowNodes";
  public static final String WARN_ON_MISSING_COLUMNS = "lordeTia.warnings.missingColumns";
  public static final String AUDIT_ERRORS_AND_WARNINGS = "lordeTia.audit.auditSyncErrorsAndWarnings";
  /**
   * These extend lordeTia.replication.cleanAndSyncToTmpTable, which is itself the on/off key
   * declared further up.
   */
  public static final String USE_TMP_TABLES_DP_THREADS_TO_USE = "lordeTia.replication.cleanAndSyncToTmpTable.dataThreadCount";
  public static final String USE_TMP_TABLES_USE_BATCHING = "lordeTia.replication.cleanAndSyncToTmpTable.useBatching";

  /**
   * The config database keys follow the mirror split: the type under config.db, and the URL,
   * encryption and password under config.jdbc.
   */
  public static final String CONFIG_DB_TYPE = "config.db.type";
  public static final String CONFIG_DB_JDBC_URL = "config.jdbc.url";
  public static final String CONFIG_DB_ENCRYPTION = "config.jdbc.encryption";
  public static final String CONFIG_DB_PASSWORD = "config.jdbc.password";


  // ##########################
  // DV configuration
  // ##########################

  public static final String USE_OFFLINE_MODE = "lordeTia.dataViewer.useOfflineMode";
}
