/*
 * Builds a throwaway Spring application context from the wizard's connection info, so S3 or
 * Redshift storage beans can be created for a single test. Callers go through with(...), which
 * creates the context, refreshes it, applies the callback and closes it, so beans must not be kept
 * past the callback. Settings reach the beans in two ways: a fixed property source in the
 * environment and a DynamicDatabaseProperties bean filled from the form.
 */
package com.lordeTia.web.wizard.datatest.s3;

import com.lordeTia.mirrordb.DynamicDatabaseProperties;
import com.lordeTia.mirrordb.metrics.NoopDurationLogger;
import com.lordeTia.mirrordb_impl.config.ProxyImpl;
import com.lordeTia.mirrordb_impl.db.redshift.RedshiftStorageConfigImpl;
import com.lordeTia.mirrordb_impl.db.s3.S3StorageConfigImpl;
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

public class S3TestingContext {
    private final DatabaseConnectionInfo connectionInfo;
    private final String jdbcUrl;

    public S3TestingContext(DatabaseConnectionInfo connectionInfo, String jdbcUrl) {
        this.connectionInfo = connectionInfo;
        this.jdbcUrl = jdbcUrl;
    }

    /**
     * The fixed settings are added first, so they take precedence over the system properties and
     * environment variables a StandardEnvironment already holds.
     */
    private ConfigurableEnvironment createEnvironment() {
        Map<String, Object> props = new HashMap<>();
        // TODO: Is this config needed?
        props.put("mirror.redshift.s3.fileMaxRows", 10);
        props.put("mirror.redshift.jdbc.sanitizeKeyWords", true);
        props.put("mirror.s3.s3.fileMaxRows", 10);
        props.put("mirror.s3.s3.retrieveRowCountBeforeDelete", true);
        // The form's database type code becomes the context's dbCode property.
        props.put("mirrorDbContext.dbCode", connectionInfo.getTypeEnum().getCode());

        MapPropertySource propertySource = new MapPropertySource("myPropertySource", props);

        ConfigurableEnvironment env = new StandardEnvironment();
        env.getPropertySources().addFirst(propertySource);
        return env;
    }

    private DynamicDatabaseProperties dynamicDatabaseProperties() {
        var dynamicDatabaseProperties = new DynamicDatabaseProperties(1L, true);
        // Credentials, bucket and region are written under both the mirror.s3.s3 and
        // mirror.redshift.s3 prefixes, so whichever storage config gets registered finds them.
        dynamicDatabaseProperties.setProperty("mirror.db.type", connectionInfo.getTypeEnum().getCode());
        dynamicDatabaseProperties.setProperty("mirror.jdbc.url", jdbcUrl);
        dynamicDatabaseProperties.setProperty("mirror.s3.s3.authenticationChoice", connectionInfo.getS3AuthenticationChoice());
        dynamicDatabaseProperties.setProperty("mirror.s3.s3.accessKey", connectionInfo.getS3AccessKey());
        dynamicDatabaseProperties.setProperty("mirror.s3.s3.secretKey", connectionInfo.getS3SecretKey());
        dynamicDatabaseProperties.setProperty("mirror.s3.s3.bucketName", connectionInfo.getS3BucketName());
        dynamicDatabaseProperties.setProperty("mirror.s3.s3.region", connectionInfo.getS3Region());
        dynamicDatabaseProperties.setProperty("mirror.redshift.s3.authenticationChoice", connectionInfo.getS3AuthenticationChoice());
        dynamicDatabaseProperties.setProperty("mirror.redshift.s3.accessKey", connectionInfo.getS3AccessKey());
        dynamicDatabaseProperties.setProperty("mirror.redshift.s3.secretKey", connectionInfo.getS3SecretKey());
        dynamicDatabaseProperties.setProperty("mirror.redshift.s3.bucketName", connectionInfo.getS3BucketName());
        dynamicDatabaseProperties.setProperty("mirror.redshift.s3.region", connectionInfo.getS3Region());
        // proxy
        dynamicDatabaseProperties.setProperty("mirror.jdbc.proxy.enabled", String.valueOf(connectionInfo.isProxyEnabled()));
        dynamicDatabaseProperties.setProperty("mirror.jdbc.proxy.host", connectionInfo.getProxyHost());
        dynamicDatabaseProperties.setProperty("mirror.jdbc.proxy.port", connectionInfo.getProxyPort());
        dynamicDatabaseProperties.setProperty("mirror.jdbc.proxy.user", connectionInfo.getProxyUser());
        dynamicDatabaseProperties.setProperty("mirror.jdbc.proxy.password", connectionInfo.getProxyPassword());
        return dynamicDatabaseProperties;
    }

    /**
     * Beans are only registered here; nothing is instantiated until with() calls refresh().
     */
    private AnnotationConfigApplicationContext createContext() {
        AnnotationConfigApplicationContext ctx  = new AnnotationConfigApplicationContext();
        ctx.setEnvironment(createEnvironment());

        // Spring basic configuration
        ctx.registerBean("mirrorDaoDurationLogger", NoopDurationLogger.class);
        ctx.register(PropertiesAccessorImpl.class);
        ctx.registerBean(NoopAuditService.class);

        // Registered with a supplier, so the properties are built from connectionInfo when the
        // context instantiates the bean.
        ctx.registerBean(DynamicDatabaseProperties.class, this::dynamicDatabaseProperties);

        // Db-specific configuration
        if(connectionInfo.getTypeEnum() == FormDatabaseType.REDSHIFT) {
            ctx.registerBean("s3StorageConfig", RedshiftStorageConfigImpl.class);
        }
        else if(connectionInfo.getTypeEnum() == FormDatabaseType.S3) {
            ctx.registerBean("s3StorageConfig", S3StorageConfigImpl.class);
        }
        ctx.registerBean("intermediaryFileConfig", IntermediaryFileConfigImpl.class);
        ctx.registerBean(ProxyImpl.class);

        // The configuration class is registered last and processed on refresh, adding its
        // inherited beans and the replication and proxy-creator beans.
        ctx.register(S3TestingContextConfiguration.class);
        return ctx;
    }

    /**
     * Wraps the consumer in a function that returns null, so both forms share one create, refresh
     * and close cycle.
     */
    public void with(Consumer<ApplicationContext> consumer) {
        with(ctx -> {
            consumer.accept(ctx);
            return null;
        });
    }

    public <T> T with(Function<ApplicationContext, T> function) {
        // try-with-resources closes the context and its singleton beans even when the function
        // throws, so the returned value must not rely on those beans staying open.
        try (AnnotationConfigApplicationContext ctx = createContext()) {
            // Must run before the function, since a new AnnotationConfigApplicationContext cannot
            // serve getBean until it has been refreshed.
            ctx.refresh();
            return function.apply(ctx);
        }
    }

}
