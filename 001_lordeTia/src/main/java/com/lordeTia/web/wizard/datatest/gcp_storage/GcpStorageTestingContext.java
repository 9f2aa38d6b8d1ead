/*
 * Builds a throwaway Spring application context from the wizard's connection info, so the GCP
 * storage beans can be created and tested on their own. createEnvironment supplies fixed test
 * properties, and dynamicDatabaseProperties supplies the user's type, bucket, key and JDBC URL.
 * createContext registers no-op duration logging and auditing, the config beans and the GCP
 * configuration class. Callers go through with, which builds, refreshes, hands over and then
 * closes a new context on each call.
 */
package com.lordeTia.web.wizard.datatest.gcp_storage;

import com.lordeTia.mirrordb.DynamicDatabaseProperties;
import com.lordeTia.mirrordb.metrics.NoopDurationLogger;
import com.lordeTia.mirrordb_impl.config.ProxyImpl;
import com.lordeTia.mirrordb_impl.db.gcp_storage.GcpStorageConfigImpl;
import com.lordeTia.service.audit.NoopAuditService;
import com.lordeTia.service.mirror.migration.impl.IntermediaryFileConfigImpl;
import com.lordeTia.system.properties.PropertiesAccessorImpl;
import com.lordeTia.web.wizard.datatest.DatabaseConnectionInfo;
import com.lordeTia.web.wizard.form.FormDatabaseType;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.env.StandardEnvironment;

public class GcpStorageTestingContext {
    private final DatabaseConnectionInfo connectionInfo;
    private final String jdbcUrl;

    public GcpStorageTestingContext(DatabaseConnectionInfo connectionInfo, String jdbcUrl) {
        this.connectionInfo = connectionInfo;
        this.jdbcUrl = jdbcUrl;
    }

    private ConfigurableEnvironment createEnvironment() {
        Map<String, Object> props = new HashMap<>();
        // These values are the same for every test run whatever the user entered; only dbCode
        // comes from connectionInfo.
        props.put("mirror.gcp_storage.fileMaxRows", 10);
        props.put("mirror.gcp_storage.http.tryTimeoutInSeconds", 5);
        props.put("mirror.gcp_storage.failIfInitializationFails", true);
        props.put("mirrorDbContext.dbCode", connectionInfo.getTypeEnum().getCode());
        MapPropertySource propertySource = new MapPropertySource("myPropertySource", props);
        ConfigurableEnvironment env = new StandardEnvironment();
        // addFirst gives these entries precedence over the system properties and environment
        // variables that StandardEnvironment already holds.
        env.getPropertySources().addFirst(propertySource);
        return env;
    }

    /**
     * Spring calls this as the supplier of the DynamicDatabaseProperties bean, so connectionInfo
     * is read when the context creates that bean during refresh, not when the testing context is
     * constructed.
     */
    private DynamicDatabaseProperties dynamicDatabaseProperties() {
        DynamicDatabaseProperties dynamicDatabaseProperties = new DynamicDatabaseProperties(1L, true);
        dynamicDatabaseProperties.setProperty("mirror.db.type", connectionInfo.getTypeEnum().getCode());
        dynamicDatabaseProperties.setProperty("mirror.jdbc.url", jdbcUrl);
        dynamicDatabaseProperties.setProperty("mirror.gcp_storage.bucketName", connectionInfo.getGcpBucketName());
        dynamicDatabaseProperties.setProperty("mirror.gcp_storage.serviceAccountKey", connectionInfo.getGcpServiceAccountKey());
        return dynamicDatabaseProperties;
    }

    private AnnotationConfigApplicationContext createContext() {
        AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext();
        ctx.setEnvironment(createEnvironment());
        ctx.registerBean("mirrorDaoDurationLogger", NoopDurationLogger.class);
        ctx.registerBean(NoopAuditService.class); // no auditing
        ctx.registerBean(DynamicDatabaseProperties.class, this::dynamicDatabaseProperties); // all other props

        ctx.register(PropertiesAccessorImpl.class);
        // The GCP config delegate is registered only for the GCP_STORAGE type; for any other type
        // the context has no bean by that name.
        if (connectionInfo.getTypeEnum() == FormDatabaseType.GCP_STORAGE) {
            ctx.registerBean("gcpStorageConfigDelegate", GcpStorageConfigImpl.class);
        }
        ctx.registerBean("intermediaryFileConfig", IntermediaryFileConfigImpl.class);
        ctx.registerBean(ProxyImpl.class);
        ctx.register(GcpStorageTestingContextConfiguration.class);
        return ctx;
    }

    /**
     * Adapts a Consumer to the Function overload by returning null, so both forms share the same
     * context lifecycle.
     */
    public void with(Consumer<ApplicationContext> consumer) {
        with(ctx -> {
            consumer.accept(ctx);
            return null;
        });
    }

    /**
     * Each call refreshes a new context and closes it when function returns or throws, so nothing
     * tied to its beans may be used after the call; the function's result is returned as it is.
     */
    public <T> T with(Function<ApplicationContext, T> function) {
        try (AnnotationConfigApplicationContext ctx = createContext()) {
            ctx.refresh();
            return function.apply(ctx);
        }
    }
}
