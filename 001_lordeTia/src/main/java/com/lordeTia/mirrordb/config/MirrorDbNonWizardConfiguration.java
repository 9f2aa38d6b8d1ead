/*
 * Active only when the wizard profile is off, it builds the mirror DAO, metrics, column name
 * sanitizer and database service beans. For each of these it picks a real or a no-op
 * implementation from MirrorDbConfiguration. The DAO and the service each come as two beans, an
 * inner implementation and a primary wrapper, so plain injections of MirrorDao or
 * MirrorDatabaseService receive the wrapper. The component scan adds the intermediaryFile and
 * guard packages only under this profile.
 */
package com.lordeTia.mirrordb.config;

import com.lordeTia.database.DatabaseType;
import com.lordeTia.mirrordb.MirrorColumnNameSanitizer;
import com.lordeTia.mirrordb.MirrorColumnNameSanitizerImpl;
import com.lordeTia.mirrordb.MirrorDatabaseService;
import com.lordeTia.mirrordb.MirrorDatabaseServiceImpl;
import com.lordeTia.mirrordb.MirrorDatabaseServiceNoop;
import com.lordeTia.mirrordb.MirrorDbConfiguration;
import com.lordeTia.mirrordb.UseBatchingImpl;
import com.lordeTia.mirrordb.dao.MirrorDao;
import com.lordeTia.mirrordb.dao.MirrorMetadataReader;
import com.lordeTia.mirrordb.dao.impl.MirrorJdbcDao;
import com.lordeTia.mirrordb.dao.impl.MirrorJdbcMetadataReader;
import com.lordeTia.mirrordb.dao.impl.MirrorNoopDao;
import com.lordeTia.mirrordb.dialect.Dialect;
import com.lordeTia.mirrordb.metrics.DurationLoggerFactoryBean;
import com.lordeTia.mirrordb.metrics.MirrorDaoMetrics;
import com.lordeTia.mirrordb.metrics.PerIdMirrorDaoMetrics;
import com.lordeTia.mirrordb.metrics.impl.MirrorDaoMetricsImpl;
import com.lordeTia.mirrordb.metrics.impl.MirrorDaoMetricsNoop;
import com.lordeTia.mirrordb.metrics.impl.MirrorDaoMetricsPerId;
import com.lordeTia.mirrordb.metrics.impl.NoopPerIdMirrorDaoMetrics;
import com.lordeTia.service.mirror.MirrorJobDataHolder;
import com.lordeTia.service.mirror.local.LocalDirectory;
import com.lordeTia.util.spring.proxy.ProxyCreator;

import javax.sql.DataSource;

import org.springframework.aop.framework.ProxyFactoryBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.Primary;
import org.springframework.context.annotation.Profile;

/**
 * Configuration that provides generic beans for DAO and metric collection.
 * <p>
 * The {@link #targetMirrorDao()} provides the actual implementation; the primary {@link MirrorDao}
 * wraps it in a duration-logging proxy.
 */
@Configuration
@Profile("!wizard")
@ComponentScan(basePackages = {"com.lordeTia.mirrordb.intermediaryFile", "com.lordeTia.mirrordb.guard"})
public class MirrorDbNonWizardConfiguration {

    // Injected lazily: Spring places a proxy here and resolves the real configuration bean on its
    // first method call, which happens inside the bean methods below.
    @Autowired
    @Lazy
    private MirrorDbConfiguration mirrorDbConfiguration;

    /**
     * JDBC DAO if the mirror database type needs a connection, otherwise a no-op DAO.
     */
    @Bean
    public MirrorDao targetMirrorDao() {
        // The choice is made once, when this singleton is created, so the DAO stays the same for
        // the context's lifetime.
        if (DatabaseType.requiresDbConnection(mirrorDbConfiguration.getMirrorDbType())) {
            return new MirrorJdbcDao();
        }
        return new MirrorNoopDao();
    }

    @Bean
    @Lazy
    public MirrorMetadataReader mirrorMetadataReader(
            @Qualifier("mirrorDataSource") DataSource dataSource,
            Dialect dialect) {

        // Lazy, so the mirrorDataSource bean is only needed when something first uses the metadata
        // reader.
        return new MirrorJdbcMetadataReader(dataSource, dialect);
    }

    /**
     * Collecting metrics only if enabled in the configuration.
     */
    @Bean(name = "embeddedMirrorDaoMetrics")
    public MirrorDaoMetrics embeddedMirrorDaoMetrics() {
        if (!mirrorDbConfiguration.captureMetrics()) {
            return new MirrorDaoMetricsNoop();
        }
        return new MirrorDaoMetricsImpl();
    }

    @Bean(name = "embeddedMirrorDaoMetricsPerId")
    public PerIdMirrorDaoMetrics embeddedPerIdMirrorDaoMetrics(final MirrorJobDataHolder mirrorJobDataHolder) {
        // MirrorJobDataHolder is still resolved as a parameter even when the no-op variant is
        // returned.
        if (!mirrorDbConfiguration.captureMetrics()) {
            return new NoopPerIdMirrorDaoMetrics();
        }
        return new MirrorDaoMetricsPerId(mirrorJobDataHolder);
    }

    @Bean
    public ProxyFactoryBean mirrorDaoProxyFactoryBean() {
        return DurationLoggerFactoryBean.create(MirrorDao.class);
    }

    @Bean
    @Primary
    public MirrorDao embeddedMirrorDao(@Qualifier("targetMirrorDao") MirrorDao targetMirrorDao, @Qualifier("mirrorDaoProxyFactoryBean") ProxyFactoryBean proxy) {
        // The target must be set before getObject, because the factory builds the proxy from the
        // target it holds at that moment. The cast is needed because getObject returns Object.
        proxy.setTarget(targetMirrorDao);
        return (MirrorDao) proxy.getObject();
    }

    @Bean
    public MirrorColumnNameSanitizer mirrorColumnNameSanitizer(Dialect dialect, MirrorDbConfiguration mirrorDbConfiguration) {
        // The sanitizer gets the dialect plus the sanitizeReservedWords setting, read once at
        // creation.
        return new MirrorColumnNameSanitizerImpl(dialect, mirrorDbConfiguration.sanitizeReservedWords());
    }

    /**
     * Real service if the mirror uses a database, otherwise a no-op service.
     */
    @Bean
    public MirrorDatabaseService realMirrorDatabaseService() {
        // Even when no database is used, the no-op service still receives the mirror database
        // type.
        return mirrorDbConfiguration.usesDatabase() ? new MirrorDatabaseServiceImpl()
                : new MirrorDatabaseServiceNoop(mirrorDbConfiguration.getMirrorDbType());
    }

    @Bean
    public MirrorDatabaseService.UseBatching useBatching() {
        return new UseBatchingImpl();
    }

    @Bean
    @Primary
    public MirrorDatabaseService embeddedMirrorDatabaseService(MirrorDatabaseService innerMirrorDatabaseService, @Qualifier("mirrorDbProxyCreator") ProxyCreator mirrorDbProxyCreator) throws ClassNotFoundException {
        // Primary, so injections of MirrorDatabaseService get this proxy rather than the inner
        // service. A ClassNotFoundException from the proxy creator aborts bean creation.
        return mirrorDbProxyCreator.proxy(MirrorDatabaseService.class, innerMirrorDatabaseService);
    }

    @Bean
    public LocalDirectory localDirectory() {
        // Exposes the configuration's local directory as a bean of its own, read once when the
        // bean is created.
        return mirrorDbConfiguration.localDirectory();
    }
}
