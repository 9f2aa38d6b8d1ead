/*
 * Builds a short-lived Spring context from the wizard form, so that the real Azure storage beans
 * can be created and tested without a saved mirror configuration. Fixed and application-wide
 * settings go into a fresh StandardEnvironment. Connection-specific values from the form go into a
 * DynamicDatabaseProperties bean. No-op logger, audit and interruption-checker beans satisfy the
 * remaining dependencies. Callers use with, which creates and refreshes the context, runs the
 * callback, and closes the context, so each call gets new beans and none outlive the callback.
 */
package com.lordeTia.web.wizard.datatest.azure_storage;

import com.lordeTia.mirrordb.DynamicDatabaseProperties;
import com.lordeTia.mirrordb.cloudstorage.impl.InterruptionCheckerNoop;
import com.lordeTia.mirrordb.config.MirrorDbInfo;
import com.lordeTia.mirrordb.metrics.NoopDurationLogger;
import com.lordeTia.mirrordb_impl.config.ProxyImpl;
import com.lordeTia.mirrordb_impl.db.azure_storage.AzureStorageConfigImpl;
import com.lordeTia.service.audit.NoopAuditService;
import com.lordeTia.service.mirror.migration.impl.IntermediaryFileConfigImpl;
import com.lordeTia.system.properties.PropertiesAccessorImpl;
import com.lordeTia.web.wizard.datatest.DatabaseConnectionInfo;
import com.lordeTia.web.wizard.form.FormDatabaseType;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;

import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.Environment;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.env.StandardEnvironment;

public class AzureStorageTestingContext {
    private final DatabaseConnectionInfo connectionInfo;
    private final String jdbcUrl;
    private final Environment lordeTiaEnvironment;
    /**
     * Carries no properties itself; it is used only to compose the key for the hierarchical
     * namespace setting under the selected mirror's id.
     */
    private final DynamicDatabaseProperties emptyDynamicDatabasePropertiesById;

    public AzureStorageTestingContext(
            DatabaseConnectionInfo connectionInfo,
            String jdbcUrl,
            Environment lordeTiaEnvironment,
            Optional<MirrorDbInfo> fileSystemInfo) {
        this.connectionInfo = connectionInfo;
        this.jdbcUrl = jdbcUrl;
        this.lordeTiaEnvironment = lordeTiaEnvironment;
        // With no mirror selected, id 0 marked as default is used for composing that key.
        this.emptyDynamicDatabasePropertiesById = fileSystemInfo
                .map(it -> new DynamicDatabaseProperties(it.id(), it.isDefault()))
                .orElseGet(() -> new DynamicDatabaseProperties(0L, true));
    }

    /**
     * Most values are copied from the application environment. The tester-specific timeout and
     * retry keys are mapped onto the normal http keys, so the tester can differ from real mirrors.
     */
    private ConfigurableEnvironment createEnvironment() {
        Map<String, Object> props = new HashMap<>();
        props.put("mirror.azure_storage.fileMaxRows", 10);
        props.put("mirror.azure_storage.retrieveRowCountBeforeDelete", true);
        props.put("mirror.azure_storage.endpointUrl",
                lordeTiaEnvironment.getProperty("mirror.azure_storage.endpointUrl"));
        props.put("mirror.azure_storage.blobUrl",
                lordeTiaEnvironment.getProperty("mirror.azure_storage.blobUrl"));
        props.put("mirror.azure_storage.fabricEndpoint",
                lordeTiaEnvironment.getProperty("mirror.azure_storage.fabricEndpoint"));
        props.put("mirror.azure_storage.http.tryTimeoutInSeconds",
                lordeTiaEnvironment.getProperty("mirror.azure_storage.http.tryTimeoutInSeconds.tester"));
        // Defaults to 2 tries when the tester key is absent; the timeout has no default and is
        // copied as read.
        props.put("mirror.azure_storage.http.maxTries",
                lordeTiaEnvironment.getProperty("mirror.azure_storage.http.maxTries.tester", Integer.class, 2));
        props.put("mirror.azure_storage.authenticationChoice",
                connectionInfo.getAzureAuthenticationChoice());
        props.put("mirror.azure_storage.deleteBatchSize",
                lordeTiaEnvironment.getProperty("mirror.azure_storage.deleteBatchSize"));
        props.put("mirrorDbContext.dbCode",
                connectionInfo.getTypeEnum().toDatabaseType().getCode());

        MapPropertySource propertySource = new MapPropertySource("myPropertySource", props);
        ConfigurableEnvironment env = new StandardEnvironment();
        // addFirst gives this map precedence over the system properties and environment variables
        // that StandardEnvironment already contains.
        env.getPropertySources().addFirst(propertySource);
        return env;
    }

    private DynamicDatabaseProperties dynamicDatabaseProperties() {
        DynamicDatabaseProperties dynamicDatabaseProperties = new DynamicDatabaseProperties(1L, true);

        dynamicDatabaseProperties.setProperty("mirror.db.type", this.connectionInfo.getTypeEnum().getCode());
        dynamicDatabaseProperties.setProperty("mirror.jdbc.url", this.jdbcUrl);
        dynamicDatabaseProperties.setProperty("mirror.azure_storage.accountName", this.connectionInfo.getAzureAccountName());
        dynamicDatabaseProperties.setProperty("mirror.azure_storage.accountKey", this.connectionInfo.getAzureAccountKey());
        dynamicDatabaseProperties.setProperty("mirror.azure_storage.sasToken", this.connectionInfo.getAzureSasToken());
        dynamicDatabaseProperties.setProperty("mirror.azure_storage.clientId", this.connectionInfo.getAzureClientId());
        dynamicDatabaseProperties.setProperty("mirror.azure_storage.clientSecret", this.connectionInfo.getAzureClientSecret());
        dynamicDatabaseProperties.setProperty("mirror.azure_storage.containerName", this.connectionInfo.getAzureContainerName());
        dynamicDatabaseProperties.setProperty("mirror.azure_storage.managedIdentityClientId", this.connectionInfo.getAzureManagedIdentityClientId());
        dynamicDatabaseProperties.setProperty("mirror.azure_storage.tenantId", this.connectionInfo.getAzureTenantId());
        dynamicDatabaseProperties.setProperty("mirror.azure_storage.workspace", this.connectionInfo.getAzureWorkspace());
        dynamicDatabaseProperties.setProperty("mirror.azure_storage.lakehouse", this.connectionInfo.getAzureLakehouse());
        dynamicDatabaseProperties.setProperty("mirror.azure_storage.lakehouseDir", this.connectionInfo.getAzureLakehouseDir());
        // The string "true" only when the form's type code equals the FABRIC_STORAGE code,
        // ignoring case.
        dynamicDatabaseProperties.setProperty("mirror.azure_storage.isFabric",
                Boolean.toString(FormDatabaseType.FABRIC_STORAGE.getCode().equalsIgnoreCase(this.connectionInfo.getType())));
        dynamicDatabaseProperties.setProperty("mirror.azure_storage.authenticationChoice",
                connectionInfo.getAzureAuthenticationChoice());
        // Read from the application environment under the key composed for the selected mirror, so
        // the test uses that mirror's setting instead of a form value.
        dynamicDatabaseProperties.setProperty("mirror.azure_storage.useHierarchicalNamespace",
                this.lordeTiaEnvironment.getProperty(
                        this.emptyDynamicDatabasePropertiesById.composePropertyKey("mirror.azure_storage.useHierarchicalNamespace")));
        // Stored as the string "true" or "false".
        dynamicDatabaseProperties.setProperty("mirror.jdbc.proxy.enabled", String.valueOf(this.connectionInfo.isProxyEnabled()));
        dynamicDatabaseProperties.setProperty("mirror.jdbc.proxy.host", this.connectionInfo.getProxyHost());
        dynamicDatabaseProperties.setProperty("mirror.jdbc.proxy.port", this.connectionInfo.getProxyPort());
        dynamicDatabaseProperties.setProperty("mirror.jdbc.proxy.user", this.connectionInfo.getProxyUser());
        dynamicDatabaseProperties.setProperty("mirror.jdbc.proxy.password", this.connectionInfo.getProxyPassword());

        return dynamicDatabaseProperties;
    }

    /**
     * The context is returned unrefreshed; with calls refresh. For form types other than Azure and
     * Fabric, no azureStorageConfigDelegate bean is registered, so lookups of that name fail.
     */
    private AnnotationConfigApplicationContext createContext() {
        AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext();
        ctx.setEnvironment(this.createEnvironment());
        ctx.registerBean("mirrorDaoDurationLogger", NoopDurationLogger.class);
        ctx.registerBean(NoopAuditService.class);
        // Spring calls the supplier when it creates the bean during refresh, so the form values
        // are read at that point.
        ctx.registerBean(DynamicDatabaseProperties.class, this::dynamicDatabaseProperties);
        if (this.connectionInfo.getTypeEnum() == FormDatabaseType.AZURE_STORAGE
            || this.connectionInfo.getTypeEnum() == FormDatabaseType.FABRIC_STORAGE) {
            ctx.registerBean("azureStorageConfigDelegate", AzureStorageConfigImpl.class);
        }
        ctx.registerBean("intermediaryFileConfig", IntermediaryFileConfigImpl.class);
        ctx.registerBean(ProxyImpl.class);
        ctx.register(AzureStorageTestingContextConfiguration.class);
        ctx.register(PropertiesAccessorImpl.class);
        ctx.registerBean("cloudStorageInterruptionChecker", InterruptionCheckerNoop.class);

        return ctx;
    }

    /**
     * Adapts a Consumer to the Function overload by returning null.
     */
    public void with(Consumer<ApplicationContext> consumer) {
        this.with(ctx -> {
            consumer.accept(ctx);
            return null;
        });
    }

    public <T> T with(Function<ApplicationContext, T> function) {
        // try-with-resources closes the context, destroying its beans, even when the callback
        // throws.
        try (AnnotationConfigApplicationContext ctx = this.createContext()) {
            ctx.refresh();
            return function.apply(ctx);
        }
    }
}
