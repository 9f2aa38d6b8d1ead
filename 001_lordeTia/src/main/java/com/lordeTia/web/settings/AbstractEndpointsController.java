/*
 * Backs the settings pages that list, edit and save the mirror endpoints of one endpoint type,
 * which a subclass picks through getEndpointType. show builds one EndpointForm per stored endpoint
 * from its per-database dynamic config properties, fills the model, then decrypts stored secrets.
 * update re-renders a changed submission without saving. save drops blank new forms, stamps the
 * endpoint type and validates; on success it deletes stored endpoints that are missing from the
 * submission, writes each form back as properties, notifies the property change handler and logs
 * the reloaded settings in the background. Each fill* method that reads properties has a matching
 * set* method that writes the same keys, so a new field needs both.
 */
package com.lordeTia.web.settings;

import com.aspectworks.awf.messages.MessageContextHolder;
import com.aspectworks.awf.web.ValidationControllerSupport;
import com.lordeTia.database.DatabaseDriver;
import com.lordeTia.database.DatabaseInfoProvider;
import com.lordeTia.database.DatabaseType;
import com.lordeTia.database.Encryption;
import com.lordeTia.database.embedded.EmbeddedDatabaseProperties;
import com.lordeTia.database.jdbc.JdbcUrlTemplate;
import com.lordeTia.database.jdbc.driver.snowflake.SnowflakeAuthenticationChoice;
import com.lordeTia.database.jdbc.driver.snowflake.SnowflakeTableType;
import com.lordeTia.domain.config.ConfigEntity;
import com.lordeTia.domain.database.EndpointType;
import com.lordeTia.licenseManager.api.LicenseType;
import com.lordeTia.mirrordb.DynamicDatabaseProperties;
import com.lordeTia.mirrordb.MirrorDatabases;
import com.lordeTia.mirrordb.StorageAuthentication;
import com.lordeTia.mirrordb.config.MirrorDbInfo;
import com.lordeTia.restart.PropertyChangeHandler;
import com.lordeTia.security.PasswordEncryptor;
import com.lordeTia.service.config.ConfigService;
import com.lordeTia.service.features.EndpointCount;
import com.lordeTia.service.features.Features;
import com.lordeTia.service.license.LicenseService;
import com.lordeTia.service.mirror.logger.file.DirectoryPathNormalizer;
import com.lordeTia.service.mirrordb.MirrorDbService;
import com.lordeTia.system.properties.PropertiesAccessor;
import com.lordeTia.util.StringUtilsExtension;
import com.lordeTia.util.jackson.ObjectMapperFactory;
import com.lordeTia.util.spring.validation.ValidatorUtils;
import com.lordeTia.web.settings.form.AbstractEndpointForm;
import com.lordeTia.web.settings.form.EndpointForm;
import com.lordeTia.web.settings.form.EndpointForms;
import com.lordeTia.web.wizard.datatest.DatabaseConnectionInfo;
import com.lordeTia.web.wizard.form.AzureAuthenticationChoice;
import com.lordeTia.web.wizard.form.FormDatabaseType;
import com.lordeTia.web.wizard.form.OracleConnectionChoice;
import com.lordeTia.web.wizard.form.S3AuthenticationChoice;
import com.lordeTia.web.wizard.form.UseSsl;
import com.lordeTia.web.wizard.validation.DatabaseValidatorProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.stream.Collectors;

import org.apache.commons.collections4.ListUtils;
import org.apache.commons.lang3.EnumUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.propertyeditors.CustomBooleanEditor;
import org.springframework.ui.ModelMap;
import org.springframework.validation.BindingResult;
import org.springframework.validation.Validator;

import software.amazon.awssdk.regions.Region;

import tools.jackson.core.JacksonException;

public abstract class AbstractEndpointsController extends ValidationControllerSupport {

    /**
     * Created with getClass(), so log lines carry the name of the concrete subclass rather than
     * this abstract class.
     */
    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    private PropertiesAccessor propertiesAccessor;

    @Autowired
    private PropertyChangeHandler propertyChangeHandler;

    @Autowired
    private MirrorDatabases mirrorDatabases;

    /**
     * Set through the setter below rather than by field injection; it loads stored endpoint
     * properties in prepareEndpointForm and updateProperties, and persists them in
     * updateProperties.
     */
    private ConfigService configService;

    @Autowired
    protected DatabaseInfoProvider databaseInfoProvider;

    @Autowired
    private PasswordEncryptor passwordEncryptor;

    @Autowired
    protected LicenseService licenseService;

    @Autowired
    private Features features;

    @Autowired
    private DatabaseValidatorProvider databaseValidatorProvider;

    @Autowired
    private Validator endpointFormsValidator;

    @Autowired
    private MirrorDbService mirrorDbService;

    /**
     * Runs the background logging in logEndpointsSettings, so save can redirect without waiting
     * for server info lookups.
     */
    @Autowired
    @Qualifier("defaultTaskExecutor")
    private Executor defaultTaskExecutor;

    @Autowired
    private EmbeddedDatabaseProperties embeddedDatabaseProperties;

    /**
     * Read only in prepareModel, to decide whether the page offers the use-connection-string
     * option.
     */
    @Autowired
    private EndpointsConfig endpointsConfig;

    /**
     * Setter injection for configService; Spring calls it once when the bean is wired, before any
     * request reaches the controller.
     */
    @Autowired
    public void setConfigService(ConfigService configService) {
        this.configService = configService;
    }

    /**
     * Shared by every request; its methods keep no per-call state, so concurrent requests can use
     * the one instance.
     */
    protected final Support support = new Support();

    /**
     * Order matters: forms are loaded first, then the model is built, then secrets are decrypted
     * in place. The model holds the same list object, so the rendered page still sees decrypted
     * values. Only forms with a database id are decrypted; the blank form added when nothing is
     * stored has no id and is skipped.
     */
    protected void show(ModelMap model, EndpointForms forms) throws JacksonException {
        populateFormFromDatabase(forms);
        prepareModel(model, forms);
        forms.getEndpointFormList().stream().filter(form -> form.getDatabaseId() != null).forEach(this::decryptPasswords);
    }

    /**
     * Re-renders a submitted page without persisting anything. Default drivers are filled before
     * prepareModel, so the driver lists match the chosen types. Each overrideValidator call
     * replaces the same CLIENT_VALIDATOR attribute, so the validator of the last form in the list
     * is the one left in the model.
     */
    protected void update(ModelMap model, EndpointForms forms) throws JacksonException {
        support.setDefaultDriver(forms);
        prepareModel(model, forms);
        forms.getEndpointFormList().forEach(endpointForm -> overrideValidator(model, endpointForm));
    }

    /**
     * Returns the view name when validation fails, so the page is re-rendered with errors and the
     * submitted data. After a successful save it returns a redirect, so a browser refresh does not
     * post the forms again. Nothing is deleted or written unless validation passes.
     */
    protected String save(EndpointForms forms, BindingResult bindingResult, ModelMap model) throws JacksonException {
        removeEmptyForms(forms);
        // Stamping happens before validation and before any prepareModel call. New forms arrive
        // without an endpoint type, and getFormsCountByConnectionType counts only forms whose type
        // matches, so unstamped forms would be left out of the license count.
        forms.getEndpointFormList().forEach(endpointForm -> endpointForm.setEndpointType(getEndpointType()));
        // Validators and setJdbcUrl read the driver, so forms whose type needs a connection must
        // have one before validation starts.
        support.setDefaultDriver(forms);
        validateForms(forms, bindingResult, model);

        if (bindingResult.hasErrors()) {
            prepareModel(model, forms);
            return getViewName();
        }

        // Runs before updateProperties. It compares stored ids with the ids still present in the
        // submission, and new forms get their ids only later, in createOrUpdate.
        deleteRemovedDatabases(forms);

        // Collects, in form order, every property key written for each remaining form, so the
        // handler learns exactly which settings changed.
        var changedPropertyKeys = forms.getEndpointFormList()
                .stream()
                .map(this::updateProperties)
                .flatMap(Collection::stream)
                .toList();
        // When no form remains, for example after the user removed the last endpoint, the list is
        // empty; "mirror.jdbc.url" is passed instead so the handler is still told that the
        // endpoints changed.
        propertyChangeHandler.handlePropertyChange(!changedPropertyKeys.isEmpty() ? changedPropertyKeys : List.of("mirror.jdbc.url"));
        logEndpointsSettings();

        MessageContextHolder.getMessageContext().addSuccess("application.settings.endpointForm.successfullySaved", new Object[0]);

        return "redirect:" + getPageUrl();
    }

    /**
     * Appends to whatever the list already holds instead of replacing it. Only stored endpoints of
     * this controller's endpoint type are included. If the result is empty, one blank form is
     * added so the page always shows at least one editor.
     */
    private void populateFormFromDatabase(EndpointForms endpointForms) {
        var configuredDatabasesInfo = mirrorDatabases.getAllMirrorDbInfos()
                .stream()
                .filter(mirrorDbInfo -> getEndpointType() == mirrorDbInfo.endpointType())
                .toList();

        var endpointFormsFromDb = configuredDatabasesInfo.stream().map(this::prepareEndpointForm).toList();
        endpointForms.getEndpointFormList().addAll(endpointFormsFromDb);

        if (endpointForms.getEndpointFormList().isEmpty()) {
            endpointForms.getEndpointFormList().add(new EndpointForm());
        }
    }

    /**
     * Rebuilds a form from the stored dynamic properties of one endpoint. A missing
     * "mirror.db.type" falls back to the H2 code, so an endpoint without a stored type is shown as
     * H2.
     */
    private EndpointForm prepareEndpointForm(MirrorDbInfo dbInfo) {
        Long databaseId = dbInfo.id();
        boolean isDefaultDatabase = dbInfo.isDefault();
        var dynamicDatabaseProperties = new DynamicDatabaseProperties(databaseId, isDefaultDatabase);
        dynamicDatabaseProperties.loadPropertiesByKeys(ConfigEntity.DATABASE_DYNAMIC_PROPERTIES, configService);

        String mirrorDbType = dynamicDatabaseProperties.getProperty("mirror.db.type", FormDatabaseType.H2.getCode());
        DatabaseType databaseType = DatabaseType.getByCode(mirrorDbType);

        EndpointForm endpointForm = new EndpointForm();
        endpointForm.setDatabaseId(databaseId);
        endpointForm.setEndpointAlias(dbInfo.alias());
        endpointForm.setIsDefaultDatabase(isDefaultDatabase);
        endpointForm.setIsDatabaseInUse(isDatabaseInUse(databaseId));
        endpointForm.setEndpointType(dbInfo.endpointType());

        // Only endpoints that need a database connection have a JDBC URL to split into parts. H2
        // is excluded here because fillH2DefaultValues fills its server and driver from other
        // keys.
        if (DatabaseType.requiresDbConnection(databaseType) && !DatabaseType.H2.equals(databaseType)) {
            boolean useConnectionString = Boolean.parseBoolean(dynamicDatabaseProperties.getProperty("mirror.jdbc.useConnectionString"));
            String mirrorJdbcUrl = dynamicDatabaseProperties.getProperty("mirror.jdbc.url");
            DatabaseDriver databaseDriver = DatabaseDriver.from(mirrorDbType, mirrorJdbcUrl);
            fillConnectionSpecificFields(databaseDriver, useConnectionString, mirrorJdbcUrl, endpointForm);
        }
        // AZURE_STORAGE and FABRIC_STORAGE share one DatabaseType. The isFabric flag, written as
        // true only for FABRIC_STORAGE in setDatabaseProperties, is what tells them apart when the
        // form type is rebuilt.
        boolean isFabric = dynamicDatabaseProperties.getBooleanProperty("mirror.azure_storage.isFabric", false);
        FormDatabaseType formDbType = FormDatabaseType.fromDatabaseType(databaseType, isFabric);
        endpointForm.setType(formDbType);
        // Values are copied as stored; the password and other secrets stay in their stored form
        // until decryptPasswords runs in show.
        endpointForm.setUsername(dynamicDatabaseProperties.getProperty("mirror.jdbc.username"));
        endpointForm.setPassword(dynamicDatabaseProperties.getProperty("mirror.jdbc.password"));
        endpointForm.setDatabase(dynamicDatabaseProperties.getProperty("mirror.jdbc.database"));
        endpointForm.setSchema(dynamicDatabaseProperties.getProperty("mirror.jdbc.schema"));
        endpointForm.setAccountName(dynamicDatabaseProperties.getProperty("mirror.jdbc.account"));

        // Must come after setType, because the form type decides which quote-identifiers property
        // key is read.
        setQuoteIdentifiersField(endpointForm, dynamicDatabaseProperties);
        // The raw stored encryption name is kept on the form as well as being turned into a
        // checkbox value below.
        String currentEncryption = dynamicDatabaseProperties.getProperty("mirror.jdbc.encryption");
        endpointForm.setCurrentEncryption(currentEncryption);

        // A missing value counts as IGNORE, and a stored value must be an exact Encryption
        // constant name for valueOf to succeed. Types in ALWAYS_ENCRYPTED are forced to SSL
        // whatever is stored; for example, a Snowflake endpoint stored with no encryption value
        // still shows SSL switched on.
        Encryption dynamicOrDefaultEncryption = currentEncryption != null
                ? Encryption.valueOf(currentEncryption)
                : Encryption.IGNORE;
        Encryption encryption = AbstractEndpointsController.Support.ALWAYS_ENCRYPTED.contains(
                formDbType) ? Encryption.SSL : dynamicOrDefaultEncryption;
        endpointForm.setUseSsl(UseSsl.boolFromEncryption(encryption));
        // Shown for any type, but written back only for MSSQL and Synapse, in
        // handleCustomBooleanEditorProperties.
        endpointForm.setUseUnicode(Boolean.valueOf(dynamicDatabaseProperties.getProperty("mirror.mssql.useUnicode")));

        // Proxy and type-specific fields are filled last; they need formDbType, which is set
        // above.
        fillProxyFields(dynamicDatabaseProperties, endpointForm);
        fillDbTypeSpecificFields(formDbType, dynamicDatabaseProperties, endpointForm);

        return endpointForm;
    }

    /**
     * Any non-zero usage count from mirrorDbService marks the endpoint as in use.
     */
    private boolean isDatabaseInUse(Long databaseId) {
        return mirrorDbService.getUsageCount(databaseId) != 0;
    }

    /**
     * The raw URL is always copied to the connection string field. In connection-string mode the
     * URL is not split into parts, so server, port and the Oracle fields stay unset.
     */
    private void fillConnectionSpecificFields(DatabaseDriver databaseDriver, boolean useConnectionString, String mirrorJdbcUrl, EndpointForm endpointForm) {
        endpointForm.setDatabaseDriver(databaseDriver);
        endpointForm.setUseConnectionString(useConnectionString);
        endpointForm.setConnectionString(mirrorJdbcUrl);

        if (useConnectionString) {
            return;
        }

        // Each driver supplies its own parser for its URL format. The Oracle choice is derived
        // from the result: a parsed SID selects SID, and otherwise SERVICE_NAME is used, including
        // for non-Oracle URLs.
        DatabaseConnectionInfo info = databaseDriver.getJdbcUrlParser().parse(databaseDriver, mirrorJdbcUrl);
        endpointForm.setServer(info.getServer());
        endpointForm.setPort(info.getPort());
        endpointForm.setOracleConnectionChoice(info.getSid() == null ? OracleConnectionChoice.SERVICE_NAME : OracleConnectionChoice.SID);
        endpointForm.setService(info.getService());
        endpointForm.setSid(info.getSid());
        endpointForm.setInstance(info.getInstance());
    }

    /**
     * Proxy details are loaded only when the stored enabled flag parses as true; a missing flag
     * parses as false. Missing details fall back to empty strings rather than null.
     */
    private void fillProxyFields(DynamicDatabaseProperties dynamicDatabaseProperties, EndpointForm endpointForm) {
        boolean proxyEnabled = Boolean.parseBoolean(dynamicDatabaseProperties.getProperty("mirror.jdbc.proxy.enabled"));
        endpointForm.setProxyEnabled(proxyEnabled);
        if (proxyEnabled) {
            endpointForm.setProxyHost(dynamicDatabaseProperties.getProperty("mirror.jdbc.proxy.host", ""));
            endpointForm.setProxyPort(dynamicDatabaseProperties.getProperty("mirror.jdbc.proxy.port", ""));
            endpointForm.setProxyUsername(dynamicDatabaseProperties.getProperty("mirror.jdbc.proxy.user", ""));
            endpointForm.setProxyPassword(dynamicDatabaseProperties.getProperty("mirror.jdbc.proxy.password", ""));
        }
    }

    /**
     * Picks the loader for the keys of each form type. Types without extra settings, such as
     * MSSQL, MYSQL and POSTGRES, hit the empty default branch and keep only the common fields.
     */
    private void fillDbTypeSpecificFields(FormDatabaseType formDbType, DynamicDatabaseProperties dynamicDatabaseProperties, EndpointForm endpointForm) {
        switch (formDbType) {
            case REDSHIFT -> fillRedshiftFields(dynamicDatabaseProperties, endpointForm);
            case S3 -> fillS3Fields(dynamicDatabaseProperties, endpointForm);
            case AZURE_STORAGE, FABRIC_STORAGE -> fillAzureStorageFields(dynamicDatabaseProperties, endpointForm);
            case FABRIC_WAREHOUSE -> fillFabricWarehouseFields(dynamicDatabaseProperties, endpointForm);
            case SYNAPSE -> fillSynapseFields(dynamicDatabaseProperties, endpointForm);
            case GCP_STORAGE -> fillGcpStorageFields(dynamicDatabaseProperties, endpointForm);
            case SNOWFLAKE -> fillSnowflakeFields(dynamicDatabaseProperties, endpointForm);
            case LOCAL -> fillLocalFields(dynamicDatabaseProperties, endpointForm);
            case H2 -> fillH2DefaultValues(dynamicDatabaseProperties, endpointForm);
            default -> {
            }
        }
    }

    /**
     * The stored choice code is upper-cased to match an S3AuthenticationChoice constant name;
     * EnumUtils.getEnum gives null when no constant matches. Redshift reads the
     * "mirror.redshift.s3" keys into the same form fields that plain S3 fills from "mirror.s3.s3".
     */
    private void fillRedshiftFields(DynamicDatabaseProperties dynamicDatabaseProperties, EndpointForm endpointForm) {
        endpointForm.setS3AuthenticationChoice(EnumUtils.getEnum(S3AuthenticationChoice.class,
                dynamicDatabaseProperties.getProperty("mirror.redshift.s3.authenticationChoice").toUpperCase()));
        endpointForm.setS3AccessKey(dynamicDatabaseProperties.getProperty("mirror.redshift.s3.accessKey"));
        endpointForm.setS3SecretKey(dynamicDatabaseProperties.getProperty("mirror.redshift.s3.secretKey"));
        endpointForm.setS3BucketName(dynamicDatabaseProperties.getProperty("mirror.redshift.s3.bucketName"));
        // A missing or empty stored region falls back to the AWS global region id, so the region
        // dropdown always has a value selected.
        endpointForm.setS3Region(StringUtilsExtension.getNonNullNonEmptyString(
                dynamicDatabaseProperties.getProperty("mirror.redshift.s3.region"), Region.AWS_GLOBAL.id()));
    }

    /**
     * Same form fields as Redshift, read from the "mirror.s3.s3" key family written by
     * setS3Properties.
     */
    private void fillS3Fields(DynamicDatabaseProperties dynamicDatabaseProperties, EndpointForm endpointForm) {
        endpointForm.setS3AuthenticationChoice(EnumUtils.getEnum(S3AuthenticationChoice.class,
                dynamicDatabaseProperties.getProperty("mirror.s3.s3.authenticationChoice").toUpperCase()));
        endpointForm.setS3AccessKey(dynamicDatabaseProperties.getProperty("mirror.s3.s3.accessKey"));
        endpointForm.setS3SecretKey(dynamicDatabaseProperties.getProperty("mirror.s3.s3.secretKey"));
        endpointForm.setS3BucketName(dynamicDatabaseProperties.getProperty("mirror.s3.s3.bucketName"));
        endpointForm.setS3Region(StringUtilsExtension.getNonNullNonEmptyString(
                dynamicDatabaseProperties.getProperty("mirror.s3.s3.region"), Region.AWS_GLOBAL.id()));
    }

    /**
     * Used for both AZURE_STORAGE and FABRIC_STORAGE, since both store their settings under the
     * same "mirror.azure_storage" keys.
     */
    private void fillAzureStorageFields(DynamicDatabaseProperties dynamicDatabaseProperties, EndpointForm endpointForm) {
        endpointForm.setAzureAccountName(dynamicDatabaseProperties.getProperty("mirror.azure_storage.accountName"));
        endpointForm.setAzureAccountKey(dynamicDatabaseProperties.getProperty("mirror.azure_storage.accountKey"));
        endpointForm.setAzureSasToken(dynamicDatabaseProperties.getProperty("mirror.azure_storage.sasToken"));
        endpointForm.setAzureClientId(dynamicDatabaseProperties.getProperty("mirror.azure_storage.clientId"));
        endpointForm.setAzureClientSecret(dynamicDatabaseProperties.getProperty("mirror.azure_storage.clientSecret"));
        endpointForm.setAzureContainerName(dynamicDatabaseProperties.getProperty("mirror.azure_storage.containerName"));
        endpointForm.setAzureManagedIdentityClientId(
                dynamicDatabaseProperties.getProperty("mirror.azure_storage.managedIdentityClientId"));
        endpointForm.setAzureAuthenticationChoice(EnumUtils.getEnum(AzureAuthenticationChoice.class,
                dynamicDatabaseProperties.getProperty("mirror.azure_storage.authenticationChoice").toUpperCase()));
        endpointForm.setAzureTenantId(dynamicDatabaseProperties.getProperty("mirror.azure_storage.tenantId"));
        endpointForm.setAzureWorkspace(dynamicDatabaseProperties.getProperty("mirror.azure_storage.workspace"));
        endpointForm.setAzureLakehouse(dynamicDatabaseProperties.getProperty("mirror.azure_storage.lakehouse"));
        endpointForm.setAzureLakehouseDir(dynamicDatabaseProperties.getProperty("mirror.azure_storage.lakehouseDir"));
    }

    /**
     * Fabric warehouse stores workspace and lakehouse under "workspace" and "lakehouse" keys, but
     * loads them into the form's id fields. setFabricWarehouseProperties writes them back from
     * those same id fields.
     */
    private void fillFabricWarehouseFields(DynamicDatabaseProperties dynamicDatabaseProperties, EndpointForm endpointForm) {
        endpointForm.setFabricAuthenticationChoice(EnumUtils.getEnum(AzureAuthenticationChoice.class,
                dynamicDatabaseProperties.getProperty("mirror.fabric_warehouse.authenticationChoice").toUpperCase()));
        endpointForm.setAzureClientId(dynamicDatabaseProperties.getProperty("mirror.fabric_warehouse.clientId"));
        endpointForm.setAzureClientSecret(dynamicDatabaseProperties.getProperty("mirror.fabric_warehouse.clientSecret"));
        endpointForm.setWarehouse(dynamicDatabaseProperties.getProperty("mirror.fabric_warehouse.warehouse"));
        endpointForm.setAzureTenantId(dynamicDatabaseProperties.getProperty("mirror.fabric_warehouse.tenantId"));
        endpointForm.setAzureWorkspaceId(dynamicDatabaseProperties.getProperty("mirror.fabric_warehouse.workspace"));
        endpointForm.setAzureLakehouseId(dynamicDatabaseProperties.getProperty("mirror.fabric_warehouse.lakehouse"));
        endpointForm.setAzureLakehouseDir(dynamicDatabaseProperties.getProperty("mirror.fabric_warehouse.lakehouseDir"));
    }

    /**
     * Synapse keeps its own unicode flag, which replaces the MSSQL value set earlier in
     * prepareEndpointForm.
     */
    private void fillSynapseFields(DynamicDatabaseProperties dynamicDatabaseProperties, EndpointForm endpointForm) {
        endpointForm.setUseUnicode(Boolean.valueOf(dynamicDatabaseProperties.getProperty("mirror.synapse.useUnicode")));
        endpointForm.setAzureAccountName(dynamicDatabaseProperties.getProperty("mirror.synapse.azure.accountName"));
        endpointForm.setAzureAccountKey(dynamicDatabaseProperties.getProperty("mirror.synapse.azure.accountKey"));
        endpointForm.setAzureSasToken(dynamicDatabaseProperties.getProperty("mirror.synapse.azure.sasToken"));
        endpointForm.setAzureContainerName(dynamicDatabaseProperties.getProperty("mirror.synapse.azure.containerName"));
        endpointForm.setAzureManagedIdentityClientId(dynamicDatabaseProperties.getProperty("mirror.synapse.azure.managedIdentityClientId"));
        endpointForm.setAzureAuthenticationChoice(EnumUtils.getEnum(AzureAuthenticationChoice.class,
                dynamicDatabaseProperties.getProperty("mirror.synapse.azure.authenticationChoice").toUpperCase()));
    }

    private void fillGcpStorageFields(DynamicDatabaseProperties dynamicDatabaseProperties, EndpointForm endpointForm) {
        endpointForm.setGcpBucketName(dynamicDatabaseProperties.getProperty("mirror.gcp_storage.bucketName"));
        endpointForm.setGcpServiceAccountKey(dynamicDatabaseProperties.getProperty("mirror.gcp_storage.serviceAccountKey"));
    }

    /**
     * The stored choice code is upper-cased to match a SnowflakeAuthenticationChoice constant
     * name; the table type is parsed by SnowflakeTableType.fromString.
     */
    private void fillSnowflakeFields(DynamicDatabaseProperties dynamicDatabaseProperties, EndpointForm endpointForm) {
        endpointForm.setSnowflakeAuthenticationChoice(EnumUtils.getEnum(SnowflakeAuthenticationChoice.class,
                dynamicDatabaseProperties.getProperty("mirror.snowflake.authenticationChoice").toUpperCase()));
        endpointForm.setSnowflakeTableType(SnowflakeTableType.fromString(dynamicDatabaseProperties.getProperty("mirror.snowflake.tableType")));
        endpointForm.setSnowflakePrivateKeyFile(dynamicDatabaseProperties.getProperty("mirror.snowflake.privateKeyFile"));
        endpointForm.setSnowflakePrivateKeyFilePassword(dynamicDatabaseProperties.getProperty("mirror.snowflake.privateKeyFilePassword"));
        endpointForm.setSnowflakePat(dynamicDatabaseProperties.getProperty("mirror.snowflake.pat"));
    }

    private void fillLocalFields(DynamicDatabaseProperties dynamicDatabaseProperties, EndpointForm endpointForm) {
        endpointForm.setDirectory(dynamicDatabaseProperties.getProperty("mirror.local.directory"));
    }

    /**
     * Gives the page the LOCAL default directory, taken from the global property and passed
     * through the log base directory sanitizer. prepareModel sends it to the page as JSON.
     */
    private Map<FormDatabaseType, String> defaultLocalDir() {
        return Map.of(FormDatabaseType.LOCAL,
                new DirectoryPathNormalizer.LogBaseDirPathSanitizer().sanitize(propertiesAccessor.getProperty("mirror.local.directory")));
    }

    /**
     * Map.of rejects null values, so each global property is turned into an empty string when
     * unset. Without that, a missing property would make page rendering fail.
     */
    private Map<FormDatabaseType, String> defaultLakehouseDir() {
        return Map.of(
                FormDatabaseType.FABRIC_WAREHOUSE, StringUtilsExtension.getNonNullString(propertiesAccessor.getProperty("mirror.fabric_warehouse.lakehouseDir")),
                FormDatabaseType.FABRIC_STORAGE, StringUtilsExtension.getNonNullString(propertiesAccessor.getProperty("mirror.azure_storage.lakehouseDir"))
        );
    }

    /**
     * H2 has no JDBC URL to parse, so server, database and service come from host and wizard
     * default keys, and the driver is fixed to H2.
     */
    private void fillH2DefaultValues(DynamicDatabaseProperties dynamicDatabaseProperties, EndpointForm endpointForm) {
        endpointForm.setServer(dynamicDatabaseProperties.getProperty("lordeTia.host"));
        endpointForm.setDatabase(dynamicDatabaseProperties.getProperty("wizard.defaults.db.database"));
        endpointForm.setService(dynamicDatabaseProperties.getProperty("wizard.defaults.db.service"));
        endpointForm.setDatabaseDriver(DatabaseDriver.H2);
    }

    /**
     * Drops only forms that are both new (no database id) and undefined. Stored endpoints stay in
     * the list even when blank, so deleteRemovedDatabases does not delete them. A null list
     * becomes a throwaway empty list, so nothing happens.
     */
    private void removeEmptyForms(EndpointForms forms) {
        ListUtils.emptyIfNull(forms.getEndpointFormList())
                .removeIf(it -> it.getDatabaseId() == null && it.isUndefined());
    }

    /**
     * Counts database and file-system forms in the current list, passing zero for the other two
     * counts, and checks them against the active license. If the license is exceeded it adds a
     * warning message, not a binding error. For example, with 2 allowed and 3 database forms, the
     * database warning gets the arguments {2, 3}; for file-system controllers the file-system key
     * and counts are used instead.
     */
    private void validateLicenseMaxConnectionsCount(EndpointForms forms, EndpointType endpointType) {
        int dbCount = getFormsCountByConnectionType(forms, EndpointType.DATABASE);
        int fsCount = getFormsCountByConnectionType(forms, EndpointType.FILE_SYSTEM);
        EndpointCount.ComplyResult complyResult = new EndpointCount(features, licenseService.getActiveLicenseType())
                .compliesWithLicense(dbCount, fsCount, 0, 0);
        if (!complyResult.complies()) {
            String key = "application.settings.endpointForm.tooManyDatabasesWarning";
            int allowed = complyResult.maxDataEndpointCountInLicense();
            int count = dbCount;
            if (endpointType == EndpointType.FILE_SYSTEM) {
                key = "application.settings.endpointForm.tooManyFileSystemsWarning";
                allowed = complyResult.maxFileSystemEndpointCountInLicense();
                count = fsCount;
            }

            MessageContextHolder.getMessageContext().addWarning(key, new Object[]{allowed, count});
        }
    }

    /**
     * Forms whose endpoint type is null, such as the blank form added on first display, are not
     * counted.
     */
    private int getFormsCountByConnectionType(EndpointForms forms, EndpointType type) {
        return ListUtils.emptyIfNull(forms.getEndpointFormList()).stream().filter(form -> type.equals(form.getEndpointType())).toList().size();
    }

    /**
     * The whole-list validator runs first. Then each form is validated by the validator chosen for
     * its type and proxy flag, under the path "endpointFormList[i]", so errors attach to that
     * row's fields, for example endpointFormList[1].server.
     */
    private void validateForms(EndpointForms forms, BindingResult bindingResult, ModelMap model) {
        endpointFormsValidator.validate(forms, bindingResult);

        // each sub-form is validated with the validator matching its database type
        for (int i = 0; i < forms.getEndpointFormList().size(); i++) {
            EndpointForm endpointForm = forms.getEndpointFormList().get(i);
            Validator validator = overrideValidator(model, endpointForm);
            ValidatorUtils.validateNestedForm(validator, endpointForm, bindingResult, "endpointFormList[" + i + "]");
        }
    }


    /**
     * Deletes every stored endpoint of this type whose id no longer appears in the submission. For
     * example, stored ids {1, 2, 3} with submitted ids {1, 3} plus one new form of null id deletes
     * [2]; null ids are filtered out, so new forms never match stored ones.
     */
    private void deleteRemovedDatabases(EndpointForms forms) {
        var presentDatabaseIds = forms.getEndpointFormList()
                .stream()
                .map(AbstractEndpointForm::getDatabaseId)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
        var storedDatabaseIds = mirrorDbService.findAllIdsByType(getEndpointType());
        var shouldBeDeletedIds = storedDatabaseIds.stream().filter(id -> !presentDatabaseIds.contains(id)).toList();
        mirrorDbService.deleteByIds(shouldBeDeletedIds);
    }


    /**
     * createOrUpdate returns the entity, with a fresh id for a new form, and both property sets
     * are keyed by that id. One set starts empty and collects the values to write. The other is
     * loaded with the stored values, so encryption can fall back to them and the lakehouse warning
     * can compare old with new before anything is overwritten.
     */
    private List<String> updateProperties(EndpointForm form) {
        var mirrorDbEntity = mirrorDbService.createOrUpdate(form.getDatabaseId(), form.getEndpointType(), form.getEndpointAlias());

        var dynamicDatabaseProperties = new DynamicDatabaseProperties(mirrorDbEntity.getId(), mirrorDbEntity.getIsDefaultDatabase());
        var currentDbProperties = new DynamicDatabaseProperties(mirrorDbEntity.getId(), mirrorDbEntity.getIsDefaultDatabase());
        currentDbProperties.loadPropertiesByKeys(ConfigEntity.DATABASE_DYNAMIC_PROPERTIES, configService);

        updatePropertiesByDatabaseType(dynamicDatabaseProperties, currentDbProperties, form);
        warnIfLakehouseDirChanged(currentDbProperties, form);

        // Only keys set in this call are written. Stored keys that this type did not set, such as
        // those of a type the endpoint had before, are left as they are.
        configService.createOrUpdatePropertiesUserDefined(dynamicDatabaseProperties.getProperties());

        return dynamicDatabaseProperties.composePropertyKeys(ConfigEntity.DATABASE_DYNAMIC_PROPERTIES);
    }

    /**
     * Warns when the lakehouse directory of an existing Fabric endpoint of unchanged type would change.
     * Never warns on initial creation.
     */
    static void warnIfLakehouseDirChanged(DynamicDatabaseProperties currentDbProperties, EndpointForm form) {
        // A null property key means the form type is neither Fabric warehouse nor Fabric storage,
        // so there is nothing to compare. New endpoints (null id) have nothing stored to compare
        // against either.
        String lakehouseDirProperty = lakehouseDirProperty(form.getType());
        if (form.getDatabaseId() == null || lakehouseDirProperty == null) {
            return;
        }
        // The stored form type is rebuilt exactly as in prepareEndpointForm (H2 default plus the
        // isFabric flag). So switching an endpoint from AZURE_STORAGE to FABRIC_STORAGE returns
        // early instead of comparing different settings.
        DatabaseType currentDatabaseType = DatabaseType.getByCode(
                currentDbProperties.getProperty("mirror.db.type", FormDatabaseType.H2.getCode()));
        boolean currentIsFabric = currentDbProperties.getBooleanProperty("mirror.azure_storage.isFabric", false);
        if (FormDatabaseType.fromDatabaseType(currentDatabaseType, currentIsFabric) != form.getType()) {
            return; // stored endpoint type differs from the form's type
        }
        // Null and empty are treated alike. For example, stored "sales" and submitted "sales2"
        // warns with the alias, "sales" and "sales2", while null versus "" does not warn.
        String currentLakehouseDir = StringUtilsExtension.getNonNullString(currentDbProperties.getProperty(lakehouseDirProperty));
        String newLakehouseDir = StringUtilsExtension.getNonNullString(form.getAzureLakehouseDir());
        if (!currentLakehouseDir.equals(newLakehouseDir)) {
            MessageContextHolder.getMessageContext().addWarning("application.settings.endpointForm.lakehouseDirChangedWarning",
                    new Object[]{form.getEndpointAlias(), currentLakehouseDir, newLakehouseDir});
        }
    }

    /**
     * Maps the two Fabric form types to the property key holding their lakehouse directory; any
     * other type gives null.
     */
    private static String lakehouseDirProperty(FormDatabaseType type) {
        if (type == FormDatabaseType.FABRIC_WAREHOUSE) {
            return "mirror.fabric_warehouse.lakehouseDir";
        } else if (type == FormDatabaseType.FABRIC_STORAGE) {
            return "mirror.azure_storage.lakehouseDir";
        }
        return null;
    }

    /**
     * H2 is handed to the embedded database setup and returns at once, so none of the connection,
     * encryption, unicode or proxy keys below are set for it. For other types the JDBC URL is
     * built only when a connection is needed, before the common and type-specific keys.
     */
    private void updatePropertiesByDatabaseType(DynamicDatabaseProperties dynamicDatabaseProperties, DynamicDatabaseProperties currentDbProperties, EndpointForm endpointForm) {
        if (FormDatabaseType.H2.equals(endpointForm.getType())) {
            embeddedDatabaseProperties.setup(dynamicDatabaseProperties);
            return;
        }

        if (DatabaseType.requiresDbConnection(endpointForm.getType().toDatabaseType())) {
            setJdbcUrl(dynamicDatabaseProperties, endpointForm);
        }

        setDatabaseProperties(dynamicDatabaseProperties, endpointForm);
        handleEncryptionProperties(dynamicDatabaseProperties, currentDbProperties, endpointForm);
        handleCustomBooleanEditorProperties(dynamicDatabaseProperties, endpointForm);
        handleProxyProperties(dynamicDatabaseProperties, endpointForm);
    }

    /**
     * Connection-string mode applies only when the checkbox is on and a string was submitted;
     * otherwise the URL is assembled from the separate fields. Fabric warehouse puts its warehouse
     * name in the database position of the template.
     */
    private void setJdbcUrl(DynamicDatabaseProperties dynamicDatabaseProperties, EndpointForm endpointForm) {
        String url;

        if (endpointForm.isUseConnectionString() && endpointForm.getConnectionString() != null) {
            url = new JdbcUrlTemplate().getUrl(endpointForm.getDatabaseDriver(), endpointForm.getConnectionString());
        } else {
            url = new JdbcUrlTemplate().getUrl(endpointForm.getDatabaseDriver(),
                    endpointForm.getServer(),
                    endpointForm.getPort(),
                    endpointForm.getType() == FormDatabaseType.FABRIC_WAREHOUSE ? endpointForm.getWarehouse() : endpointForm.getDatabase(),
                    endpointForm.getSid(),
                    endpointForm.getService(),
                    endpointForm.getInstance(),
                    endpointForm.getAccountName());
        }
        // Read back by prepareEndpointForm, which parses this URL to refill the form when it is
        // not in connection-string mode.
        dynamicDatabaseProperties.setProperty("mirror.jdbc.url", url);
    }

    /**
     * Clears the Oracle field that was not chosen on the form object. Any choice other than
     * SERVICE_NAME, including null for non-Oracle types, clears the service.
     */
    private void setDatabaseProperties(DynamicDatabaseProperties dynamicDatabaseProperties, EndpointForm endpointForm) {
        if (OracleConnectionChoice.SERVICE_NAME == endpointForm.getOracleConnectionChoice()) {
            endpointForm.setSid(null);
        } else {
            endpointForm.setService(null);
        }
        // The stored type code plus the isFabric flag below are what prepareEndpointForm and
        // warnIfLakehouseDirChanged use to rebuild the form type.
        dynamicDatabaseProperties.setProperty("mirror.db.type", endpointForm.getType().toDatabaseType().getCode());
        dynamicDatabaseProperties.setProperty("mirror.jdbc.useConnectionString", StringUtilsExtension.getNonNullString(endpointForm.isUseConnectionString()));
        dynamicDatabaseProperties.setProperty("mirror.jdbc.username", StringUtilsExtension.getNonNullString(endpointForm.getUsername()));
        dynamicDatabaseProperties.setProperty("mirror.jdbc.password", StringUtilsExtension.getNonNullString(endpointForm.getPassword()));
        dynamicDatabaseProperties.setProperty("mirror.jdbc.database", StringUtilsExtension.getNonNullString(endpointForm.getDatabase()));
        dynamicDatabaseProperties.setProperty("mirror.azure_storage.isFabric",
                Boolean.toString(endpointForm.getType() == FormDatabaseType.FABRIC_STORAGE));

        // Only types that declare a quote-identifiers property get one. With allowEmpty true, the
        // editor turns the form's boolean into "true" or "false".
        if (endpointForm.getType() != null && endpointForm.getType().getQuoteIdentifiersProperty() != null) {
            CustomBooleanEditor booleanEditor = new CustomBooleanEditor(true);
            booleanEditor.setValue(endpointForm.isQuoteIdentifiers());
            dynamicDatabaseProperties.setProperty(endpointForm.getType().getQuoteIdentifiersProperty(), booleanEditor.getAsText());
        }

        // Types outside DBS_WITH_SCHEMA get an empty schema written, which replaces any schema
        // stored earlier for this endpoint.
        dynamicDatabaseProperties.setProperty("mirror.jdbc.schema", FormDatabaseType.DBS_WITH_SCHEMA.contains(endpointForm.getType()) ? StringUtilsExtension.getNonNullString(endpointForm.getSchema()) : "");
        handleServiceSpecificProperties(dynamicDatabaseProperties, endpointForm);
        dynamicDatabaseProperties.setProperty("mirror.jdbc.account", StringUtilsExtension.getNonNullString(endpointForm.getAccountName()));
    }

    /**
     * Only MSSQL, MySQL and PostgreSQL get an encryption key written. Other types have none
     * written, and prepareEndpointForm then reads IGNORE unless the type is in ALWAYS_ENCRYPTED.
     */
    private void handleEncryptionProperties(DynamicDatabaseProperties dynamicDatabaseProperties, DynamicDatabaseProperties currentDbProperties, EndpointForm endpointForm) {
        if (FormDatabaseType.MSSQL == endpointForm.getType()
                || FormDatabaseType.MYSQL == endpointForm.getType()
                || FormDatabaseType.POSTGRES == endpointForm.getType()) {
            setEncryptionProperties(dynamicDatabaseProperties, currentDbProperties, endpointForm);
        }
    }


    /**
     * The form's SSL choice is combined with the stored encryption (IGNORE when none is stored)
     * and the driver's default. This needs a non-null driver, which setDefaultDriver supplies
     * during save for connection types.
     */
    private void setEncryptionProperties(DynamicDatabaseProperties dynamicDatabaseProperties, DynamicDatabaseProperties currentDbProperties, EndpointForm endpointForm) {
        Encryption encryption = UseSsl.toEncryption(endpointForm.getUseSsl(),
                Encryption.valueOf(currentDbProperties.getProperty("mirror.jdbc.encryption", Encryption.IGNORE.name())),
                endpointForm.getDatabaseDriver().getDefaultEncryption());
        dynamicDatabaseProperties.setProperty("mirror.jdbc.encryption", encryption.name());
    }

    private void handleCustomBooleanEditorProperties(DynamicDatabaseProperties dynamicDatabaseProperties, EndpointForm endpointForm) {
        if (FormDatabaseType.MSSQL == endpointForm.getType() || FormDatabaseType.SYNAPSE == endpointForm.getType()) {
            setCustomBooleanEditorProperties(dynamicDatabaseProperties, endpointForm);
        }
    }

    /**
     * getUseUnicode is a Boolean. With allowEmpty true, a null value becomes the empty text "",
     * and true or false become "true" or "false". The MSSQL and Synapse values go under their own
     * keys, which the two fill paths read back.
     */
    private void setCustomBooleanEditorProperties(DynamicDatabaseProperties dynamicDatabaseProperties, EndpointForm endpointForm) {
        CustomBooleanEditor booleanEditor = new CustomBooleanEditor(true);
        booleanEditor.setValue(endpointForm.getUseUnicode());
        dynamicDatabaseProperties.setProperty(
                FormDatabaseType.MSSQL == endpointForm.getType()
                        ? "mirror.mssql.useUnicode"
                        : "mirror.synapse.useUnicode", booleanEditor.getAsText());
    }

    /**
     * Only these cloud types get proxy keys written. Types outside the list keep whatever proxy
     * keys were stored before, since this save writes none.
     */
    private void handleProxyProperties(DynamicDatabaseProperties dynamicDatabaseProperties, EndpointForm endpointForm) {
        if (endpointForm.getType() == FormDatabaseType.SNOWFLAKE
                || endpointForm.getType() == FormDatabaseType.SYNAPSE
                || endpointForm.getType() == FormDatabaseType.REDSHIFT
                || endpointForm.getType() == FormDatabaseType.S3
                || endpointForm.getType() == FormDatabaseType.AZURE_STORAGE
                || endpointForm.getType() == FormDatabaseType.FABRIC_STORAGE
                || endpointForm.getType() == FormDatabaseType.FABRIC_WAREHOUSE) {
            setProxyProperties(dynamicDatabaseProperties, endpointForm);
        }
    }

    /**
     * All five keys are written even when the proxy is disabled, with nulls turned into empty
     * strings. fillProxyFields ignores them unless the enabled flag is true.
     */
    private void setProxyProperties(DynamicDatabaseProperties dynamicDatabaseProperties, EndpointForm endpointForm) {
        dynamicDatabaseProperties.setProperty("mirror.jdbc.proxy.enabled", Boolean.toString(endpointForm.isProxyEnabled()));
        dynamicDatabaseProperties.setProperty("mirror.jdbc.proxy.host",
                StringUtilsExtension.getNonNullString(endpointForm.getProxyHost()));
        dynamicDatabaseProperties.setProperty("mirror.jdbc.proxy.port",
                StringUtilsExtension.getNonNullString(endpointForm.getProxyPort()));
        dynamicDatabaseProperties.setProperty("mirror.jdbc.proxy.user",
                StringUtilsExtension.getNonNullString(endpointForm.getProxyUsername()));
        dynamicDatabaseProperties.setProperty("mirror.jdbc.proxy.password",
                StringUtilsExtension.getNonNullString(endpointForm.getProxyPassword()));
    }

    /**
     * The same dispatch as fillDbTypeSpecificFields, in the writing direction. Types without extra
     * keys fall into the empty default; H2 never reaches here because
     * updatePropertiesByDatabaseType returns early for it.
     */
    private void handleServiceSpecificProperties(DynamicDatabaseProperties dynamicDatabaseProperties, EndpointForm endpointForm) {
        switch (endpointForm.getType()) {
            case REDSHIFT -> setRedshiftProperties(dynamicDatabaseProperties, endpointForm);
            case S3 -> setS3Properties(dynamicDatabaseProperties, endpointForm);
            case AZURE_STORAGE, FABRIC_STORAGE -> setAzureStorageProperties(dynamicDatabaseProperties, endpointForm);
            case FABRIC_WAREHOUSE -> setFabricWarehouseProperties(dynamicDatabaseProperties, endpointForm);
            case SYNAPSE -> setSynapseProperties(dynamicDatabaseProperties, endpointForm);
            case GCP_STORAGE -> setGcpStorageProperties(dynamicDatabaseProperties, endpointForm);
            case SNOWFLAKE -> setSnowflakeProperties(dynamicDatabaseProperties, endpointForm);
            case LOCAL -> setLocalProperties(dynamicDatabaseProperties, endpointForm);
            default -> {
            }
        }
    }

    /**
     * The storage auth type is fixed to STORAGE_ACCOUNT_KEY whatever authentication choice is
     * picked; the choice itself is stored separately as its code.
     */
    private void setSynapseProperties(DynamicDatabaseProperties dynamicDatabaseProperties, EndpointForm endpointForm) {
        dynamicDatabaseProperties.setProperty("mirror.synapse.azure.accountName", StringUtilsExtension.getNonNullString(endpointForm.getAzureAccountName()));
        dynamicDatabaseProperties.setProperty("mirror.synapse.azure.accountKey", StringUtilsExtension.getNonNullString(endpointForm.getAzureAccountKey()));
        dynamicDatabaseProperties.setProperty("mirror.synapse.azure.sasToken", StringUtilsExtension.getNonNullString(endpointForm.getAzureSasToken()));
        dynamicDatabaseProperties.setProperty("mirror.synapse.azure.containerName", StringUtilsExtension.getNonNullString(endpointForm.getAzureContainerName()));
        dynamicDatabaseProperties.setProperty("mirror.synapse.azure.managedIdentityClientId", StringUtilsExtension.getNonNullString(endpointForm.getAzureManagedIdentityClientId()));
        dynamicDatabaseProperties.setProperty("mirror.synapse.azure.storageAuthType", StorageAuthentication.STORAGE_ACCOUNT_KEY.name());
        dynamicDatabaseProperties.setProperty("mirror.synapse.azure.authenticationChoice", StringUtilsExtension.getNonNullString(endpointForm.getAzureAuthenticationChoice().getCode()));
    }

    /**
     * The form's workspace and lakehouse id fields go to the plain "workspace" and "lakehouse"
     * keys, which fillFabricWarehouseFields reads back into the same id fields.
     */
    private void setFabricWarehouseProperties(DynamicDatabaseProperties dynamicDatabaseProperties, EndpointForm endpointForm) {
        dynamicDatabaseProperties.setProperty("mirror.fabric_warehouse.authenticationChoice", StringUtilsExtension.getNonNullString(endpointForm.getFabricAuthenticationChoice().getCode()));
        dynamicDatabaseProperties.setProperty("mirror.fabric_warehouse.clientId", StringUtilsExtension.getNonNullString(endpointForm.getAzureClientId()));
        dynamicDatabaseProperties.setProperty("mirror.fabric_warehouse.clientSecret", StringUtilsExtension.getNonNullString(endpointForm.getAzureClientSecret()));
        dynamicDatabaseProperties.setProperty("mirror.fabric_warehouse.warehouse", StringUtilsExtension.getNonNullString(endpointForm.getWarehouse()));
        dynamicDatabaseProperties.setProperty("mirror.fabric_warehouse.tenantId", StringUtilsExtension.getNonNullString(endpointForm.getAzureTenantId()));
        dynamicDatabaseProperties.setProperty("mirror.fabric_warehouse.workspace", StringUtilsExtension.getNonNullString(endpointForm.getAzureWorkspaceId()));
        dynamicDatabaseProperties.setProperty("mirror.fabric_warehouse.lakehouse", StringUtilsExtension.getNonNullString(endpointForm.getAzureLakehouseId()));
        dynamicDatabaseProperties.setProperty("mirror.fabric_warehouse.lakehouseDir", StringUtilsExtension.getNonNullString(endpointForm.getAzureLakehouseDir()));
    }

    /**
     * Writes the same form fields as setS3Properties, under the "mirror.redshift.s3" key family.
     */
    private void setRedshiftProperties(DynamicDatabaseProperties dynamicDatabaseProperties, EndpointForm endpointForm) {
        dynamicDatabaseProperties.setProperty("mirror.redshift.s3.authenticationChoice", StringUtilsExtension.getNonNullString(endpointForm.getS3AuthenticationChoice().getCode()));
        dynamicDatabaseProperties.setProperty("mirror.redshift.s3.accessKey", StringUtilsExtension.getNonNullString(endpointForm.getS3AccessKey()));
        dynamicDatabaseProperties.setProperty("mirror.redshift.s3.secretKey", StringUtilsExtension.getNonNullString(endpointForm.getS3SecretKey()));
        dynamicDatabaseProperties.setProperty("mirror.redshift.s3.bucketName", StringUtilsExtension.getNonNullString(endpointForm.getS3BucketName()));
        dynamicDatabaseProperties.setProperty("mirror.redshift.s3.region", StringUtilsExtension.getNonNullString(endpointForm.getS3Region()));
    }

    private void setS3Properties(DynamicDatabaseProperties dynamicDatabaseProperties, EndpointForm endpointForm) {
        dynamicDatabaseProperties.setProperty("mirror.s3.s3.authenticationChoice", StringUtilsExtension.getNonNullString(endpointForm.getS3AuthenticationChoice().getCode()));
        dynamicDatabaseProperties.setProperty("mirror.s3.s3.accessKey", StringUtilsExtension.getNonNullString(endpointForm.getS3AccessKey()));
        dynamicDatabaseProperties.setProperty("mirror.s3.s3.secretKey", StringUtilsExtension.getNonNullString(endpointForm.getS3SecretKey()));
        dynamicDatabaseProperties.setProperty("mirror.s3.s3.bucketName", StringUtilsExtension.getNonNullString(endpointForm.getS3BucketName()));
        dynamicDatabaseProperties.setProperty("mirror.s3.s3.region", StringUtilsExtension.getNonNullString(endpointForm.getS3Region()));
    }

    /**
     * Shared by AZURE_STORAGE and FABRIC_STORAGE. Every azure_storage key is written whichever of
     * the two is saved, and the isFabric flag written in setDatabaseProperties tells them apart.
     */
    private void setAzureStorageProperties(DynamicDatabaseProperties dynamicDatabaseProperties, EndpointForm endpointForm) {
        dynamicDatabaseProperties.setProperty("mirror.azure_storage.accountName", StringUtilsExtension.getNonNullString(endpointForm.getAzureAccountName()));
        dynamicDatabaseProperties.setProperty("mirror.azure_storage.accountKey", StringUtilsExtension.getNonNullString(endpointForm.getAzureAccountKey()));
        dynamicDatabaseProperties.setProperty("mirror.azure_storage.sasToken", StringUtilsExtension.getNonNullString(endpointForm.getAzureSasToken()));
        dynamicDatabaseProperties.setProperty("mirror.azure_storage.clientId", StringUtilsExtension.getNonNullString(endpointForm.getAzureClientId()));
        dynamicDatabaseProperties.setProperty("mirror.azure_storage.clientSecret", StringUtilsExtension.getNonNullString(endpointForm.getAzureClientSecret()));
        dynamicDatabaseProperties.setProperty("mirror.azure_storage.containerName", StringUtilsExtension.getNonNullString(endpointForm.getAzureContainerName()));
        dynamicDatabaseProperties.setProperty("mirror.azure_storage.managedIdentityClientId", StringUtilsExtension.getNonNullString(endpointForm.getAzureManagedIdentityClientId()));
        dynamicDatabaseProperties.setProperty("mirror.azure_storage.tenantId", StringUtilsExtension.getNonNullString(endpointForm.getAzureTenantId()));
        dynamicDatabaseProperties.setProperty("mirror.azure_storage.workspace", StringUtilsExtension.getNonNullString(endpointForm.getAzureWorkspace()));
        dynamicDatabaseProperties.setProperty("mirror.azure_storage.lakehouse", StringUtilsExtension.getNonNullString(endpointForm.getAzureLakehouse()));
        dynamicDatabaseProperties.setProperty("mirror.azure_storage.lakehouseDir", StringUtilsExtension.getNonNullString(endpointForm.getAzureLakehouseDir()));
        // FABRIC_STORAGE takes its authentication choice from the Fabric choice field, and
        // AZURE_STORAGE from the Azure one.
        AzureAuthenticationChoice azureAuthenticationChoice = endpointForm.getType() == FormDatabaseType.FABRIC_STORAGE
                ? endpointForm.getFabricAuthenticationChoice() : endpointForm.getAzureAuthenticationChoice();
        dynamicDatabaseProperties.setProperty("mirror.azure_storage.authenticationChoice", StringUtilsExtension.getNonNullString(azureAuthenticationChoice.getCode()));

    }

    private void setGcpStorageProperties(DynamicDatabaseProperties dynamicDatabaseProperties, EndpointForm endpointForm) {
        dynamicDatabaseProperties.setProperty("mirror.gcp_storage.bucketName", StringUtilsExtension.getNonNullString(endpointForm.getGcpBucketName()));
        dynamicDatabaseProperties.setProperty("mirror.gcp_storage.serviceAccountKey", StringUtilsExtension.getNonNullString(endpointForm.getGcpServiceAccountKey()));
    }

    /**
     * Table type is stored as its code. The key file, key password and token are passed as they
     * are, without the null-to-empty conversion used for the other keys.
     */
    private void setSnowflakeProperties(DynamicDatabaseProperties dynamicDatabaseProperties, EndpointForm endpointForm) {
        dynamicDatabaseProperties.setProperty("mirror.snowflake.authenticationChoice", StringUtilsExtension.getNonNullString(endpointForm.getSnowflakeAuthenticationChoice().getCode()));
        dynamicDatabaseProperties.setProperty("mirror.snowflake.tableType", endpointForm.getSnowflakeTableType().getCode());
        dynamicDatabaseProperties.setProperty("mirror.snowflake.privateKeyFile", endpointForm.getSnowflakePrivateKeyFile());
        dynamicDatabaseProperties.setProperty("mirror.snowflake.privateKeyFilePassword", endpointForm.getSnowflakePrivateKeyFilePassword());
        dynamicDatabaseProperties.setProperty("mirror.snowflake.pat", endpointForm.getSnowflakePat());
    }

    private void setLocalProperties(DynamicDatabaseProperties dynamicDatabaseProperties, EndpointForm endpointForm) {
        dynamicDatabaseProperties.setProperty("mirror.local.directory", StringUtilsExtension.getNonNullString(endpointForm.getDirectory()));
    }

    /**
     * Runs on defaultTaskExecutor and is not awaited, so save returns first. Each endpoint is
     * handled in its own try block, so one failing server-info lookup logs its message and the
     * rest are still logged. Only endpoints whose configuration uses a database are logged.
     */
    private void logEndpointsSettings() {
        CompletableFuture.runAsync(
                () -> mirrorDatabases.forEach(
                        mirrorDatabaseWrapper -> {
                            try{
                                if (mirrorDatabaseWrapper.getMirrorDbConfiguration().usesDatabase()) {
                                    logger.info("Reloaded mirror DB settings. DB Server: {}, {}", mirrorDatabaseWrapper.getMirrorDatabaseService().getServerInfo(), mirrorDatabaseWrapper.info());
                                }
                            }catch (Exception e){
                                logger.info("Failed to log DB info: {}", e.getMessage());
                            }
                }), defaultTaskExecutor);
    }


    /**
     * Fills every model attribute the endpoint page reads; values the page scripts use are
     * serialized to JSON, and a serialization failure surfaces as JacksonException. AWS regions
     * are copied and sorted by id, so the region list has a stable order.
     */
    protected void prepareModel(ModelMap model, EndpointForms forms) throws JacksonException {
        var objectMapper = ObjectMapperFactory.getObjectMapper();
        var regions = new ArrayList<>(Region.regions());
        regions.sort(Comparator.comparing(Region::id));

        // The endpoint limit shown on the page comes from the active license, counted for this
        // controller's endpoint type only.
        model.addAttribute("maxEndpointsCount", new EndpointCount(
                        features, licenseService.getActiveLicenseType())
                .allowedEndpointCount(getEndpointType()));

        model.addAttribute("oracleConnectionChoices", OracleConnectionChoice.values());

        model.addAttribute("s3AuthenticationChoices", S3AuthenticationChoice.values());
        model.addAttribute("azureAuthenticationChoices", AzureAuthenticationChoice.azureAuthenticationChoices());
        model.addAttribute("fabricAuthenticationChoices", AzureAuthenticationChoice.fabricAuthenticationChoices());
        model.addAttribute("snowflakeAuthenticationChoices", SnowflakeAuthenticationChoice.values());
        model.addAttribute("snowflakeTableTypes", SnowflakeTableType.values());
        model.addAttribute("availableAwsRegions", regions);

        model.addAttribute("defaultPorts", objectMapper.writeValueAsString(databaseInfoProvider.getDefaultPorts()));
        model.addAttribute("defaultServices", objectMapper.writeValueAsString(databaseInfoProvider.getDefaultServices()));
        model.addAttribute("defaultSchemas", objectMapper.writeValueAsString(databaseInfoProvider.getDefaultSchemas()));
        model.addAttribute("defaultInstances", objectMapper.writeValueAsString(databaseInfoProvider.getDefaultInstances()));
        model.addAttribute("defaultPrivateKeyPaths", objectMapper.writeValueAsString(databaseInfoProvider.getDefaultPrivateKeyPaths()));
        // Falls back to true when the global quote-identifiers default is not configured.
        model.addAttribute("defaultQuoteIdentifiers", propertiesAccessor.getProperty("mirror.defaults.quote.identifiers", Boolean.class, true));

        model.addAttribute("defaultSslOn", objectMapper.writeValueAsString(FormDatabaseType.getDatabasesWithSslAlwaysOn()));
        model.addAttribute("defaultLocalDir", objectMapper.writeValueAsString(defaultLocalDir()));
        model.addAttribute("defaultLakehouseDir", objectMapper.writeValueAsString(defaultLakehouseDir()));

        model.put("databaseDriversByType", objectMapper.writeValueAsString(support.getDatabaseDriversByType()));
        model.put("availableDatabaseDrivers", DatabaseDriver.values());

        // Passes false, so building the list never adds the unsupported-database warning here.
        model.addAttribute("availableEndpoints", getAvailableEndpoints(forms, false));
        model.addAttribute("groups", getGroups());
        model.addAttribute("endpointFormList", forms.getEndpointFormList());

        model.addAttribute("endpointType", getEndpointTypeKey());
        model.addAttribute("showUseConnectionString", endpointsConfig.isShowUseConnectionString());
        // Runs last and only adds a warning message, so the page still renders when the license
        // limit is exceeded.
        validateLicenseMaxConnectionsCount(forms, getEndpointType());
    }

    /**
     * Subclass hooks: getEndpointType drives loading, stamping, deletion and license counting;
     * getViewName is used after failed validation and getPageUrl for the redirect after a
     * successful save.
     */
    public abstract List<FormDatabaseType> getAvailableEndpoints(EndpointForms forms, boolean setWarningMessage);

    public abstract Map<String, Set<String>> getGroups();

    public abstract String getEndpointTypeKey();

    public abstract EndpointType getEndpointType();

    public abstract String getViewName();

    public abstract String getPageUrl();

    /**
     * The validator depends on both the database type and whether a proxy is enabled. It is
     * exposed to the page as CLIENT_VALIDATOR and also returned for server-side validation in
     * validateForms.
     */
    protected Validator overrideValidator(ModelMap model, EndpointForm form) {
        Validator validator = databaseValidatorProvider.get(form.getType(), form.isProxyEnabled());
        model.addAttribute("CLIENT_VALIDATOR", validator);
        return validator;
    }

    /**
     * Needs a non-null database id, which show ensures by filtering. The entity's id and default
     * flag give the same key prefix the values were saved under, and each secret is decrypted with
     * its full property key. The JDBC and proxy passwords are handled for every type; other
     * secrets only for the types that store them.
     */
    protected void decryptPasswords(EndpointForm endpointForm) {
        var mirrorDbEntity = mirrorDbService.findById(endpointForm.getDatabaseId());
        var dynamicDatabaseProperties = new DynamicDatabaseProperties(mirrorDbEntity.getId(), mirrorDbEntity.getIsDefaultDatabase());

        endpointForm.setPassword(passwordEncryptor.decrypt(
                endpointForm.getPassword(),
                dynamicDatabaseProperties.composePropertyKey("mirror.jdbc.password")));
        endpointForm.setProxyPassword(passwordEncryptor.decrypt(
                endpointForm.getProxyPassword(),
                dynamicDatabaseProperties.composePropertyKey("mirror.jdbc.proxy.password")));

        // Only the secret fields of each type are decrypted; for example, the S3 access key and
        // bucket name are shown as stored, while the secret key goes through the encryptor.
        if (endpointForm.getType() == FormDatabaseType.SYNAPSE) {
            endpointForm.setAzureAccountKey(
                    passwordEncryptor.decrypt(endpointForm.getAzureAccountKey(),
                            dynamicDatabaseProperties.composePropertyKey("mirror.synapse.azure.accountKey")));
        } else if (endpointForm.getType() == FormDatabaseType.FABRIC_WAREHOUSE) {
            endpointForm.setAzureClientSecret(
                    passwordEncryptor.decrypt(endpointForm.getAzureClientSecret(),
                            dynamicDatabaseProperties.composePropertyKey("mirror.fabric_warehouse.clientSecret")));
        } else if (endpointForm.getType() == FormDatabaseType.AZURE_STORAGE || endpointForm.getType() == FormDatabaseType.FABRIC_STORAGE) {
            endpointForm.setAzureAccountKey(
                    passwordEncryptor.decrypt(endpointForm.getAzureAccountKey(),
                            dynamicDatabaseProperties.composePropertyKey("mirror.azure_storage.accountKey")));
            endpointForm.setAzureClientSecret(
                    passwordEncryptor.decrypt(endpointForm.getAzureClientSecret(),
                            dynamicDatabaseProperties.composePropertyKey("mirror.azure_storage.clientSecret")));
        } else if (endpointForm.getType() == FormDatabaseType.S3) {
            endpointForm.setS3SecretKey(
                    passwordEncryptor.decrypt(endpointForm.getS3SecretKey(),
                            dynamicDatabaseProperties.composePropertyKey("mirror.s3.s3.secretKey")));
        } else if (endpointForm.getType() == FormDatabaseType.REDSHIFT) {
            endpointForm.setS3SecretKey(
                    passwordEncryptor.decrypt(endpointForm.getS3SecretKey(),
                            dynamicDatabaseProperties.composePropertyKey("mirror.redshift.s3.secretKey")));
        } else if (endpointForm.getType() == FormDatabaseType.GCP_STORAGE) {
            endpointForm.setGcpServiceAccountKey(
                    passwordEncryptor.decrypt(endpointForm.getGcpServiceAccountKey(),
                            dynamicDatabaseProperties.composePropertyKey("mirror.gcp_storage.serviceAccountKey")));
        } else if (endpointForm.getType() == FormDatabaseType.SNOWFLAKE) {
            endpointForm.setSnowflakePrivateKeyFilePassword(
                    passwordEncryptor.decrypt(endpointForm.getSnowflakePrivateKeyFilePassword(),
                            dynamicDatabaseProperties.composePropertyKey("mirror.snowflake.privateKeyFilePassword")));
            endpointForm.setSnowflakePat(
                    passwordEncryptor.decrypt(endpointForm.getSnowflakePat(),
                            dynamicDatabaseProperties.composePropertyKey("mirror.snowflake.pat")));
        }
    }


    /**
     * With allowEmpty true, a missing or empty stored value becomes null instead of false, so the
     * form's quote-identifiers flag stays unset for endpoints that never stored one.
     */
    private void setQuoteIdentifiersField(EndpointForm endpointForm, DynamicDatabaseProperties dynamicDatabaseProperties) {
        if (endpointForm.getType() != null && endpointForm.getType().getQuoteIdentifiersProperty() != null) {
            CustomBooleanEditor booleanEditor = new CustomBooleanEditor(true);
            booleanEditor.setAsText(dynamicDatabaseProperties.getProperty(endpointForm.getType().getQuoteIdentifiersProperty()));
            endpointForm.setQuoteIdentifiers((Boolean) booleanEditor.getValue());
        }
    }


    /**
     * Public so code outside this controller can use the same available-type, driver and SSL
     * rules.
     */
    public static class Support {
        /**
         * prepareEndpointForm shows these types with SSL on whatever encryption is stored.
         */
        public static final Set<FormDatabaseType> ALWAYS_ENCRYPTED = Set.of(
                FormDatabaseType.REDSHIFT, FormDatabaseType.SNOWFLAKE, FormDatabaseType.SYNAPSE);

        /**
         * Starts from the database types the license allows, then adds any type already used by a
         * form so existing endpoints stay selectable. With warnings on, it warns and stops at the
         * first such type. For example, allowed [MSSQL] with forms of ORACLE and SNOWFLAKE gives
         * [MSSQL, ORACLE] plus a warning; with warnings off it gives [MSSQL, ORACLE, SNOWFLAKE].
         */
        public List<FormDatabaseType> getAvailableDatabases(LicenseType licenseType, List<? extends AbstractEndpointForm> forms, boolean setWarningMessage, DatabaseInfoProvider databaseInfoProvider) {
            var availableDatabaseTypes = databaseInfoProvider.getAvailableDatabases(licenseType);
            List<FormDatabaseType> availableFormDatabaseTypes = new ArrayList<>(FormDatabaseType.fromDatabaseTypes(availableDatabaseTypes));

            for (AbstractEndpointForm form : forms) {
                if (form.getType() != null && !availableFormDatabaseTypes.contains(form.getType())) {
                    availableFormDatabaseTypes.add(form.getType());
                    if (setWarningMessage) {
                        MessageContextHolder.getMessageContext().addWarning("application.settings.database.unsupportedDatabaseWarning", new Object[0]);
                        break;
                    }
                }
            }

            return availableFormDatabaseTypes;
        }

        /**
         * Lists driver constant names for each form type that needs a connection; prepareModel
         * sends the map to the page as JSON. Keys are distinct enum constants, so toMap never sees
         * a duplicate key.
         */
        public Map<FormDatabaseType, List<String>> getDatabaseDriversByType() {
            return Arrays.stream(FormDatabaseType.values())
                    .filter(it -> DatabaseType.requiresDbConnection(it.toDatabaseType()))
                    .collect(Collectors.toMap(
                            type -> type,
                            it -> DatabaseDriver.findAllByDatabaseType(it.toDatabaseType()).stream()
                                    .map(Enum::name).toList()
                    ));
        }

        /**
         * Fills a driver only for forms whose type needs a connection and that have none selected,
         * keeping any explicit choice. It picks the DatabaseDriver constant with the same name as
         * the DatabaseType, so valueOf throws if no such constant exists.
         */
        public void setDefaultDriver(EndpointForms forms) {
            forms.getEndpointFormList().forEach(form -> {
                if (form.getType() != null && DatabaseType.requiresDbConnection(form.getType().toDatabaseType()) && form.getDatabaseDriver() == null) {
                    form.setDatabaseDriver(DatabaseDriver.valueOf(form.getType().toDatabaseType().name()));
                }
            });
        }
    }

}
