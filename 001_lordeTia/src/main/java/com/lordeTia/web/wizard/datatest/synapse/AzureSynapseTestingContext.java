/*
 * Builds a throwaway Spring context that wires the Azure Synapse storage configuration from
 * connection details typed into the wizard, so a connection test can run against it. Values come
 * from three sources: the form's DatabaseConnectionInfo and AdditionalDbInfo, plus a few settings
 * read from the running application's Environment. createContext assembles an unrefreshed context
 * with its own property source and a DynamicDatabaseProperties bean. with then refreshes it, hands
 * it to the caller's function and closes it.
 */
package com.lordeTia.web.wizard.datatest.synapse;

import com.lordeTia.database.DatabaseType;
import com.lordeTia.mirrordb.DynamicDatabaseProperties;
import com.lordeTia.mirrordb.cloudstorage.impl.InterruptionCheckerNoop;
import com.lordeTia.mirrordb.config.MirrorDbInfo;
import com.lordeTia.mirrordb.dao.impl.batch.BatchSizesImpl;
import com.lordeTia.mirrordb.metrics.NoopDurationLogger;
import com.lordeTia.mirrordb_impl.config.ProxyImpl;
import com.lordeTia.mirrordb_impl.db.synapse.AzureSynapseStorageConfigImpl;
import com.lordeTia.service.audit.NoopAuditService;
import com.lordeTia.service.mirror.migration.impl.IntermediaryFileConfigImpl;
import com.lordeTia.system.properties.PropertiesAccessorImpl;
import com.lordeTia.web.wizard.datatest.DatabaseConnectionInfo;
import com.lordeTia.web.wizard.datatest.TestingContext;
import com.lordeTia.web.wizard.datatest.azure_storage.AzureStorageTestingContextConfiguration;
import com.lordeTia.web.wizard.datatest.mssql.AdditionalDbInfo;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.Environment;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.env.StandardEnvironment;

public class AzureSynapseTestingContext implements TestingContext {

    private final DatabaseConnectionInfo connectionInfo;
    private final AdditionalDbInfo additionalDbInfo;
    /**
     * The running application's environment, used only to copy settings that the wizard form does
     * not collect.
     */
    private final Environment lordeTiaEnv;
    /**
     * Never filled with values; it only supplies composePropertyKey so that settings scoped to a
     * file system id can be looked up in lordeTiaEnv.
     */
    private final DynamicDatabaseProperties emptyDynamicDatabasePropertiesById;

    public AzureSynapseTestingContext(
            DatabaseConnectionInfo connectionInfo,
            AdditionalDbInfo additionalDbInfo,
            Environment lordeTiaEnv,
            Optional<MirrorDbInfo> fileSystemInfo
    ) {
        this.connectionInfo = connectionInfo;
        this.additionalDbInfo = additionalDbInfo;
        this.lordeTiaEnv = lordeTiaEnv;
        // Without file system info the key composer falls back to id 0 marked as the default.
        this.emptyDynamicDatabasePropertiesById = fileSystemInfo
                .map(it -> new DynamicDatabaseProperties(it.id(), it.isDefault()))
                .orElseGet(() -> new DynamicDatabaseProperties(0L, true));
    }

    /**
     * Called by the context as the supplier for its DynamicDatabaseProperties bean, so it runs
     * when that bean is created during refresh, not when it is registered.
     */
    private DynamicDatabaseProperties dynamicDatabaseProperties() {

        DynamicDatabaseProperties dynamicDatabaseProperties = new DynamicDatabaseProperties(1L, true);

        dynamicDatabaseProperties.setProperty("mirror.db.type", DatabaseType.SYNAPSE.getCode());
        // An empty JDBC URL is stored explicitly; this test targets storage, not a JDBC endpoint.
        dynamicDatabaseProperties.setProperty("mirror.jdbc.url", "");
        dynamicDatabaseProperties.setProperty("mirror.synapse.azure.accountName", connectionInfo.getAzureAccountName());
        dynamicDatabaseProperties.setProperty("mirror.synapse.azure.accountKey", connectionInfo.getAzureAccountKey());
        dynamicDatabaseProperties.setProperty("mirror.synapse.azure.sasToken", connectionInfo.getAzureSasToken());
        dynamicDatabaseProperties.setProperty("mirror.synapse.azure.containerName", connectionInfo.getAzureContainerName());
        dynamicDatabaseProperties.setProperty("mirror.synapse.azure.managedIdentityClientId", connectionInfo.getAzureManagedIdentityClientId());
        dynamicDatabaseProperties.setProperty("mirror.synapse.azure.storageAuthType", additionalDbInfo.getStorageAuthType());
        dynamicDatabaseProperties.setProperty("mirror.synapse.azure.authenticationChoice", connectionInfo.getAzureAuthenticationChoice());
        // The hierarchical namespace flag is not on the form, so it is read from the application
        // environment under the id-scoped key and may be null if unset there.
        dynamicDatabaseProperties.setProperty("mirror.azure_storage.useHierarchicalNamespace", lordeTiaEnv.getProperty(
                emptyDynamicDatabasePropertiesById.composePropertyKey("mirror.azure_storage.useHierarchicalNamespace")
        ));
        // Only the proxy flag is converted, because isProxyEnabled returns a boolean and the
        // stored properties are strings.
        dynamicDatabaseProperties.setProperty("mirror.jdbc.proxy.enabled", String.valueOf(connectionInfo.isProxyEnabled()));
        dynamicDatabaseProperties.setProperty("mirror.jdbc.proxy.host", connectionInfo.getProxyHost());
        dynamicDatabaseProperties.setProperty("mirror.jdbc.proxy.port", connectionInfo.getProxyPort());
        dynamicDatabaseProperties.setProperty("mirror.jdbc.proxy.user", connectionInfo.getProxyUser());
        dynamicDatabaseProperties.setProperty("mirror.jdbc.proxy.password", connectionInfo.getProxyPassword());

        return dynamicDatabaseProperties;
    }

    /**
     * The returned context is not refreshed; the caller must call refresh before use and close it
     * afterwards, as with does.
     */
    public AnnotationConfigApplicationContext createContext()  {
        Map<String, Object> props = new HashMap<>();
        props.put("mirror.db.type", DatabaseType.SYNAPSE.getCode());
        props.put("mirror.jdbc.url", "");
        // Tuned for a quick probe: small files of 10 rows, one HTTP attempt, and a 10-second
        // timeout per try.
        props.put("mirror.synapse.azure.fileMaxRows", 10);
        props.put("mirror.synapse.azure.http.maxTries", 1);
        props.put("mirror.synapse.azure.http.tryTimeoutInSeconds", 10);
        props.put("mirror.synapse.azure.endpointUrl", additionalDbInfo.getStorageEndpointUrl());
        props.put("mirror.synapse.azure.blobUrl", additionalDbInfo.getStorageBlobUrl());
        props.put("mirror.synapse.azure.authenticationChoice", connectionInfo.getAzureAuthenticationChoice());
        props.put("mirror.synapse.azure.accountName", connectionInfo.getAzureAccountName());
        props.put("mirror.synapse.azure.accountKey", connectionInfo.getAzureAccountKey());
        props.put("mirror.synapse.azure.sasToken", connectionInfo.getAzureSasToken());
        // Copied from the application environment; the value stays null when that property is
        // unset.
        props.put("mirror.azure_storage.deleteBatchSize", lordeTiaEnv.getProperty("mirror.azure_storage.deleteBatchSize"));
        props.put("mirrorDbContext.dbCode", connectionInfo.getTypeEnum().getCode());

        MapPropertySource propertySource = new MapPropertySource("myPropertySource", props);
        ConfigurableEnvironment env = new StandardEnvironment();
        // addFirst gives these values precedence over the system properties and environment
        // variables that StandardEnvironment already holds.
        env.getPropertySources().addFirst(propertySource);

        AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext();
        ctx.registerBean("mirrorDaoDurationLogger", NoopDurationLogger.class);
        ctx.register(PropertiesAccessorImpl.class);
        ctx.registerBean(NoopAuditService.class);
        ctx.registerBean(DynamicDatabaseProperties.class, this::dynamicDatabaseProperties);
        // The same implementation is registered under two bean names, which gives two separate
        // instances that can each be injected by name.
        ctx.registerBean("synapseStorageConfig", AzureSynapseStorageConfigImpl.class);
        ctx.registerBean("azureStorageConfigDelegate", AzureSynapseStorageConfigImpl.class);
        ctx.registerBean("intermediaryFileConfig", IntermediaryFileConfigImpl.class);
        ctx.registerBean(BatchSizesImpl.class);
        ctx.registerBean(ProxyImpl.class);
        ctx.register(AzureStorageTestingContextConfiguration.class);
        ctx.registerBean("cloudStorageInterruptionChecker", InterruptionCheckerNoop.class);
        // The environment must be set before refresh so that beans resolve their settings from
        // props rather than a default environment.
        ctx.setEnvironment(env);
        return ctx;
    }

    @Override
    public <T> T with(Function<ApplicationContext, T> function) {
        // try-with-resources closes the context once the function returns, so any bean taken from
        // it must not be used afterwards.
        try (AnnotationConfigApplicationContext ctx = createContext()) {
            ctx.refresh();
            return function.apply(ctx);
        }
    }
}
