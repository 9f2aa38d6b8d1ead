/*
 * Builds a short-lived Spring context holding the Fabric warehouse storage beans, configured from
 * the wizard's connection details, so a test can run against them. Settings reach the beans in two
 * ways: a map property source placed first in a fresh environment, and a DynamicDatabaseProperties
 * bean filled from the connection info when the context creates it. with() creates the context,
 * refreshes it, applies the caller's function and closes it. Credentials and proxy settings come
 * from the connection info, while the Fabric endpoint is read from the application's own
 * environment.
 */
package com.lordeTia.web.wizard.datatest.fabric_warehouse;

import com.lordeTia.database.DatabaseType;
import com.lordeTia.mirrordb.DynamicDatabaseProperties;
import com.lordeTia.mirrordb.cloudstorage.impl.InterruptionCheckerNoop;
import com.lordeTia.mirrordb.config.MirrorDbInfo;
import com.lordeTia.mirrordb.dao.impl.batch.BatchSizesImpl;
import com.lordeTia.mirrordb.metrics.NoopDurationLogger;
import com.lordeTia.mirrordb_impl.config.ProxyImpl;
import com.lordeTia.mirrordb_impl.db.fabric_warehouse.FabricWarehouseStorageConfigImpl;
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

public class FabricWarehouseTestingContext implements TestingContext {

    private final DatabaseConnectionInfo connectionInfo;
    private final AdditionalDbInfo additionalDbInfo;

    private final Environment lordeTiaEnv;
    /**
     * Takes its id and default flag from the given mirror info, or falls back to id 0L with
     * default true when none is given.
     */
    private final DynamicDatabaseProperties emptyDynamicDatabasePropertiesById;

    public FabricWarehouseTestingContext(DatabaseConnectionInfo connectionInfo, AdditionalDbInfo additionalDbInfo,
            Environment lordeTiaEnv, Optional<MirrorDbInfo> fileSystemInfo) {
        this.connectionInfo = connectionInfo;
        this.additionalDbInfo = additionalDbInfo;
        this.lordeTiaEnv = lordeTiaEnv;

        this.emptyDynamicDatabasePropertiesById = fileSystemInfo//
                .map(it -> new DynamicDatabaseProperties(it.id(), it.isDefault()))//
                .orElseGet(() -> new DynamicDatabaseProperties(0L, true));
    }

    private DynamicDatabaseProperties dynamicDatabaseProperties() {
        // Uses a fixed id of 1L and default true, separate from the field built in the
        // constructor.
        DynamicDatabaseProperties dynamicDatabaseProperties = new DynamicDatabaseProperties(1L, true);
        dynamicDatabaseProperties.setProperty("mirror.db.type", DatabaseType.SYNAPSE.getCode());
        dynamicDatabaseProperties.setProperty("mirror.jdbc.url", "");

        // The endpoint comes from the application environment; the connection info only supplies
        // authentication, workspace, lakehouse and proxy values.
        dynamicDatabaseProperties.setProperty("mirror.fabric_warehouse.fabricEndpoint",           lordeTiaEnv.getProperty("mirror.fabric_warehouse.fabricEndpoint"));
        dynamicDatabaseProperties.setProperty("mirror.fabric_warehouse.authenticationChoice",     connectionInfo.getFabricAuthenticationChoice());

        dynamicDatabaseProperties.setProperty("mirror.fabric_warehouse.clientId",                 connectionInfo.getAzureClientId());
        dynamicDatabaseProperties.setProperty("mirror.fabric_warehouse.clientSecret",             connectionInfo.getAzureClientSecret());
        dynamicDatabaseProperties.setProperty("mirror.fabric_warehouse.tenantId",                 connectionInfo.getAzureTenantId());

        dynamicDatabaseProperties.setProperty("mirror.fabric_warehouse.workspace",                connectionInfo.getAzureWorkspaceId());
        dynamicDatabaseProperties.setProperty("mirror.fabric_warehouse.lakehouse",                connectionInfo.getAzureLakehouseId());
        dynamicDatabaseProperties.setProperty("mirror.fabric_warehouse.lakehouseDir",             connectionInfo.getAzureLakehouseDir());

        // Stored as text, so a proxy-enabled connection gives the value "true".
        dynamicDatabaseProperties.setProperty("mirror.jdbc.proxy.enabled",                        String.valueOf(connectionInfo.isProxyEnabled()));
        dynamicDatabaseProperties.setProperty("mirror.jdbc.proxy.host",                           connectionInfo.getProxyHost());
        dynamicDatabaseProperties.setProperty("mirror.jdbc.proxy.port",                           connectionInfo.getProxyPort());
        dynamicDatabaseProperties.setProperty("mirror.jdbc.proxy.user",                           connectionInfo.getProxyUser());
        dynamicDatabaseProperties.setProperty("mirror.jdbc.proxy.password",                       connectionInfo.getProxyPassword());

        return dynamicDatabaseProperties;
    }

    /**
     * Returns the context unrefreshed. The caller must call refresh before asking for beans, as
     * with() does.
     */
    public AnnotationConfigApplicationContext createContext() {
        Map<String, Object> props = new HashMap<>();
        props.put("mirror.db.type", DatabaseType.SYNAPSE.getCode());
        props.put("mirror.jdbc.url", "");

        // Fixed small values: delete batch and file row limits of 10, one HTTP try and a per-try
        // timeout value of 10.
        props.put("mirror.fabric_warehouse.deleteBatchSize",          10);

        props.put("mirror.fabric_warehouse.fileMaxRows",              10);

        props.put("mirror.fabric_warehouse.http.maxTries",            1);
        props.put("mirror.fabric_warehouse.http.tryTimeoutInSeconds", 10);

        // Storage endpoint and blob URLs come from the additional database info, not from the
        // connection info.
        props.put("mirror.fabric_warehouse.azure.endpointUrl", additionalDbInfo.getStorageEndpointUrl());
        props.put("mirror.fabric_warehouse.azure.blobUrl", additionalDbInfo.getStorageBlobUrl());
        props.put("mirror.fabric_warehouse.fabricEndpoint",           lordeTiaEnv.getProperty("mirror.fabric_warehouse.fabricEndpoint"));

        // For example, the dbCode is whatever code the connection's type enum reports.
        props.put("mirrorDbContext.dbCode", connectionInfo.getTypeEnum().getCode());

        MapPropertySource propertySource = new MapPropertySource("myPropertySource", props);

        ConfigurableEnvironment env = new StandardEnvironment();
        // addFirst puts these values ahead of the system properties and environment variables that
        // StandardEnvironment also holds, so they win whenever a key appears in both.
        env.getPropertySources().addFirst(propertySource);

        AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext();
        ctx.registerBean("mirrorDaoDurationLogger", NoopDurationLogger.class);

        ctx.register(PropertiesAccessorImpl.class);
        ctx.registerBean(NoopAuditService.class);

        // A supplier, so the properties are built from the connection info only when the bean is
        // created during refresh.
        ctx.registerBean(DynamicDatabaseProperties.class, this::dynamicDatabaseProperties);

        // The same implementation class is registered under two names, which gives two separate
        // bean instances.
        ctx.registerBean("fabricWarehouseStorageConfig", FabricWarehouseStorageConfigImpl.class);
        ctx.registerBean("azureStorageConfigDelegate", FabricWarehouseStorageConfigImpl.class);
        ctx.registerBean("intermediaryFileConfig", IntermediaryFileConfigImpl.class);
        ctx.registerBean(BatchSizesImpl.class);

        //Proxy
        ctx.registerBean(ProxyImpl.class);

         ctx.register(AzureStorageTestingContextConfiguration.class);

        ctx.registerBean("cloudStorageInterruptionChecker", InterruptionCheckerNoop.class);

        // Must happen before refresh, because beans read their properties while refresh creates
        // them.
        ctx.setEnvironment(env);

        return ctx;
    }

    @Override
    public <T> T with(Function<ApplicationContext, T> function) {
        // Try-with-resources closes the context once the function returns. The returned value
        // should not depend on beans remaining usable afterwards.
        try (AnnotationConfigApplicationContext ctx = createContext()) {
            // Refresh creates every registered bean, so configuration errors appear here, before
            // the function runs.
            ctx.refresh();
            return function.apply(ctx);
        }
    }
}
