/*
 * Builds one child Spring context per mirror database that MirrorDbService returns and exposes
 * them together as MirrorDatabases. For each entity, a small annotation-based parent context is
 * started first; it carries id, suffix, alias and type properties, and mirror.db.type is loaded
 * from ConfigService. An XML context from lordeTia-db-mirror.xml is then created under it, given
 * db code, enum and, where needed, driver properties, refreshed, and registered in
 * MirrorDbContextHolder. Beans from the refreshed child are gathered into a MirrorDatabaseWrapper
 * keyed by entity id. Entities with no type or no JDBC URL, or whose setup throws, are left out
 * and the loop continues.
 */
package com.lordeTia.mirrordb.config;

import com.google.common.collect.ImmutableMap;
import com.lordeTia.context.util.ConsoleLog;
import com.lordeTia.database.DatabaseDriver;
import com.lordeTia.database.DatabaseType;
import com.lordeTia.domain.database.MirrorDbEntity;
import com.lordeTia.mirrordb.CurrentDateProvider;
import com.lordeTia.mirrordb.DynamicDatabaseProperties;
import com.lordeTia.mirrordb.MirrorColumnNameSanitizer;
import com.lordeTia.mirrordb.MirrorDatabaseService;
import com.lordeTia.mirrordb.MirrorDatabaseWrapper;
import com.lordeTia.mirrordb.MirrorDatabaseWrapperImpl;
import com.lordeTia.mirrordb.MirrorDatabases;
import com.lordeTia.mirrordb.MirrorDatabasesImpl;
import com.lordeTia.mirrordb.MirrorDbConfiguration;
import com.lordeTia.mirrordb.TransactionalRunner;
import com.lordeTia.mirrordb.cloudstorage.impl.CloudStorageConfigImpl;
import com.lordeTia.mirrordb.constraint.Constraints;
import com.lordeTia.mirrordb.dialect.Dialect;
import com.lordeTia.mirrordb.guard.SafeGuard;
import com.lordeTia.mirrordb.guard.SafeGuardMethodInterceptor;
import com.lordeTia.mirrordb.impl.StringFieldsTruncationInitializer;
import com.lordeTia.mirrordb.intermediaryFile.IntermediaryFileConfig;
import com.lordeTia.mirrordb.intermediaryFile.IntermediaryFilesCleaner;
import com.lordeTia.mirrordb.metrics.MirrorDaoMetrics;
import com.lordeTia.mirrordb.metrics.MirrorDaoMetricsProvider;
import com.lordeTia.mirrordb.metrics.PerIdMirrorDaoMetrics;
import com.lordeTia.mirrordb.monitoring.DbPoolMonitor;
import com.lordeTia.mirrordb.retry.Retry;
import com.lordeTia.mirrordb_impl.cloudstorage.CloudStorageFacade;
import com.lordeTia.mirrordb_impl.dataformat.ParquetDataTypeConvertorEmbeddedContextHolder;
import com.lordeTia.mirrordb_impl.guard.SafeGuardImpl;
import com.lordeTia.service.config.ConfigService;
import com.lordeTia.service.logging.TaskLogger;
import com.lordeTia.service.mirror.dialect.data.converter.DataConverter;
import com.lordeTia.service.mirror.dialect.dataType.DataTypeConverter;
import com.lordeTia.service.mirror.dialect.dataType.UnsortableDataTypeDefinition;
import com.lordeTia.service.mirror.local.LocalDirectory;
import com.lordeTia.service.mirror.migration.impl.FileWriterProvider;
import com.lordeTia.service.mirror.replication.ReplicationConfig;
import com.lordeTia.service.mirror.replication.async.LordeTiaThreadPoolTaskExecutor;
import com.lordeTia.service.mirror.replication.async.impl.PerDbExecutorInterceptor;
import com.lordeTia.service.mirror.replication.async.monitoring.TaskDetailsHolder;
import com.lordeTia.service.mirror.replication.async.monitoring.ThreadDetailsHolder;
import com.lordeTia.service.mirror.replication.async.monitoring.ThreadsMonitor;
import com.lordeTia.service.mirror.replication.impl.callbacks.nonMatching.NonMatchingRecordsDataProcessingThreadSupport;
import com.lordeTia.service.mirror.replication.impl.restore.ResumeDataLakeDatabase;
import com.lordeTia.service.mirrordb.MirrorDbService;
import com.lordeTia.service.synchronization.schemaUpdate.MirrorDatabaseSpecificChangeDetector;
import com.lordeTia.util.spring.proxy.ProxyCreator;

import jakarta.annotation.PreDestroy;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.aopalliance.intercept.MethodInterceptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.ComponentScans;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;
import org.springframework.context.support.AbstractApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;
import org.springframework.util.Assert;

@Configuration
@ComponentScans({
        // Adds the components of the unique-constraint and guard packages to this context.
        @ComponentScan(basePackages = {"com.lordeTia.mirrordb.constraint.unique", "com.lordeTia.mirrordb.guard"}),
})
public class MirrorDbCoreContextConfiguration {

    private final Logger logger = LoggerFactory.getLogger(getClass());
    // Used only to load mirror.db.type into each new parent context's properties.
    @Autowired
    private ConfigService configService;
    // The main context: parent of every per-database parent context, and the source of
    // MirrorDbService and TaskLogger.
    @Autowired
    private ApplicationContext applicationContext;

    // Single registry shared by all mirror DB contexts; each context's close() override removes
    // itself from it.
    @Bean
    public MirrorDbContextHolder mirrorDbContextHolder() {
        return new MirrorDbContextHolder();
    }

    @Bean
    public SafeGuard embeddedSafeGuard() {
        return new SafeGuardImpl();
    }

    // Prototype scope gives each injection point a new ProxyCreator. Its interceptor list holds
    // exception wrapping first and the safe-guard interceptor second.
    @Bean
    @Scope("prototype")
    public ProxyCreator mirrorDbProxyCreator(
            BeanFactory beanFactory,
            @Qualifier("safeGuardMethodInterceptor") SafeGuardMethodInterceptor safeGuardMethodInterceptor,
            @Qualifier("exceptionWrappingMethodInterceptor") MethodInterceptor exceptionWrappingMethodInterceptor) {
        return new ProxyCreator(beanFactory, List.of(exceptionWrappingMethodInterceptor, safeGuardMethodInterceptor));
    }

    // Contexts are initialized in findAll order. A failure is logged per entity and does not stop
    // the loop, so the map can hold fewer entries than there are entities; zero entities yields an
    // empty map.
    @Bean
    public MirrorDatabases embeddedMirrorDatabases(MirrorDbContextHolder mirrorDbContextHolder, MirrorDbService mirrorDbService) {
        List<MirrorDbEntity> mirrorDbEntities = mirrorDbService.findAll();
        // Keys are entity ids; Guava's build() throws if the same id is put twice.
        ImmutableMap.Builder<Long, MirrorDatabaseWrapper> databases = ImmutableMap.builderWithExpectedSize(mirrorDbEntities.size());
        for (MirrorDbEntity mirrorDbEntity : mirrorDbEntities) {
            logger.info("Initializing context for {} - {} ({})",
                    mirrorDbEntity.getId(),
                    mirrorDbEntity.getName(),
                    mirrorDbEntity.getType()
            );
            try {

                AbstractApplicationContext context = createAndInitializeMirrorDbContext(mirrorDbEntity, mirrorDbContextHolder);
                // Null means the entity was skipped on purpose because its type or JDBC URL was
                // missing; its parent context has already been closed.
                if (context == null) {
                    continue;
                }

                MirrorDatabaseWrapper mirrorDatabaseWrapper = createMirrorDatabaseWrapper(context);
                databases.put(mirrorDbEntity.getId(), mirrorDatabaseWrapper);
            } catch (Exception e) {
                logger.error("Failed to initialize context for {} - {} ({})", mirrorDbEntity.getId(), mirrorDbEntity.getName(), mirrorDbEntity.getType(), e);
            }

        }
        return new MirrorDatabasesImpl(databases.build(), applicationContext.getBean(MirrorDbService.class));
    }

    // Returns a refreshed child context registered in the holder, or null when the entity must be
    // skipped. On both null paths and on refresh failure, the parent context is closed before
    // leaving.
    private AbstractApplicationContext createAndInitializeMirrorDbContext(MirrorDbEntity mirrorDbEntity, MirrorDbContextHolder mirrorDbContextHolder) {
        GenericApplicationContext parentContext = createAndStartParentContext(mirrorDbEntity);
        // The parent context provides this bean, which holds the settings used for the checks
        // below.
        DynamicDatabaseProperties dynamicDatabaseProperties = parentContext.getBean(DynamicDatabaseProperties.class);

        String mirrorDbType = dynamicDatabaseProperties.getProperty("mirror.db.type");
        // No configured type means this mirror DB is not set up, so it is skipped instead of
        // failing.
        if (mirrorDbType == null || mirrorDbType.isEmpty()) {
            parentContext.close();
            return null;
        }
        // The stored code is upper-cased before lookup, e.g. a stored "abc" is looked up as "ABC".
        DatabaseType databaseType = DatabaseType.getByCode(mirrorDbType.toUpperCase());
        boolean requiresDbConnection = DatabaseType.requiresDbConnection(databaseType);

        AbstractApplicationContext context = initializeDbContext(mirrorDbContextHolder, mirrorDbEntity.getId(), databaseType);
        // The parent must be set before exposeAdditionalProperties, which asserts it exists, and
        // before refresh, so child beans and later lookups can resolve parent beans such as
        // DynamicDatabaseProperties.
        context.setParent(parentContext);

        if (!DatabaseType.requiresDbConnection(databaseType)) { // databases without a DB connection use the local file system profile
            // The profile must be active before refresh so that profile-specific bean definitions
            // in the XML are honoured.
            context.getEnvironment().addActiveProfile("localFileSystem");
        }

        // False only for a connection-based type without mirror.jdbc.url; the child was never
        // refreshed, so only the parent needs closing.
        if (!exposeAdditionalProperties(context, dynamicDatabaseProperties, databaseType, requiresDbConnection)) {
            parentContext.close();
            return null;
        }

        // On refresh failure the parent is closed and the exception rethrown. The child is never
        // added to the holder.
        try {
            context.refresh();
        } catch (RuntimeException e) {
            parentContext.close();
            throw e;
        }

        // Registered only after a successful refresh, which keeps the holder limited to usable
        // contexts.
        mirrorDbContextHolder.add(context);

        return context;
    }

    // Pulls every collaborator out of the refreshed child (getBean also searches parent contexts)
    // and passes them positionally to MirrorDatabaseWrapperImpl. A missing required bean makes
    // getBean throw, and the caller logs that as a failed entity. cloudStorageFacade and
    // resumeDataLakeDatabase are optional and checked by bean name, so they become null when
    // absent. TaskLogger alone is fetched from the main context.
    private MirrorDatabaseWrapper createMirrorDatabaseWrapper(AbstractApplicationContext context) {
        MirrorDatabaseWrapper.Parquet parquet = null;
        // Parquet converters live in a separate embedded context that is created only when this
        // holder bean exists; otherwise the wrapper gets null for parquet.
        if (context.containsBean("parquetDataTypeConvertorEmbeddedContextHolder")) {
            ParquetDataTypeConvertorEmbeddedContextHolder parquetCtx = context.getBean(ParquetDataTypeConvertorEmbeddedContextHolder.class);
            // The embedded context must be created before getEmbeddedContext can supply the
            // converter beans below.
            parquetCtx.createEmbeddedContext();
            parquet = new MirrorDatabaseWrapper.Parquet(
                    parquetCtx.getEmbeddedContext().getBean(DataTypeConverter.class),
                    parquetCtx.getEmbeddedContext().getBean(DataConverter.class)
            );
        }
        // The global metrics bean is selected by its shared name, so the lookup still works if
        // more than one MirrorDaoMetrics bean exists.
        return new MirrorDatabaseWrapperImpl(
                context,
                context.getBean(DynamicDatabaseProperties.class),
                context.getBean(MirrorDatabaseService.class),
                context.getBean(MirrorDbConfiguration.class),
                context.getBean(Dialect.class),
                context.getBean(DataTypeConverter.class),
                context.getBean(DataConverter.class),
                context.getBean(MirrorDbLimits.class),
                context.getBean(CloudStorageConfigImpl.class),
                context.containsBean("cloudStorageFacade") ? context.getBean(CloudStorageFacade.class) : null,
                context.getBean(ReplicationConfig.class),
                context.getBean(IntermediaryFileConfig.class),
                context.getBean(MirrorDatabaseSpecificChangeDetector.class),
                context.getBean(TransactionalRunner.class),
                context.getBean(MirrorDaoMetricsProvider.class),
                context.getBean(PerIdMirrorDaoMetrics.class),
                context.getBean(Constants.GLOBAL_MIRROR_DAO_METRICS_BEAN_NAME, MirrorDaoMetrics.class),
                context.getBean(DbPoolMonitor.class),
                context.getBean(StringFieldsTruncationInitializer.class),
                context.getBean(UnsortableDataTypeDefinition.class),
                context.getBean(Constraints.class),
                context.getBean(MirrorColumnNameSanitizer.class),
                context.getBean(CurrentDateProvider.class),
                context.containsBean("resumeDataLakeDatabase") ? context.getBean(ResumeDataLakeDatabase.class) : null,
                context.getBean(MirrorDbInfo.class),
                context.getBean(FileWriterProvider.class),
                context.getBean(Retry.class),

                new MirrorDatabaseWrapper.IntermediaryFilesCleaners(
                        context.getBean("intermediaryFilesCleanerForLocalFiles", IntermediaryFilesCleaner.class),
                        context.getBean("intermediaryFilesCleanerForCloudFiles", IntermediaryFilesCleaner.class)
                ),
                context.getBean("dpExecutor", LordeTiaThreadPoolTaskExecutor.class),
                context.getBean(PerDbExecutorInterceptor.class),
                context.getBean(NonMatchingRecordsDataProcessingThreadSupport.class),
                context.getBean(ThreadsMonitor.class),
                context.getBean(ThreadDetailsHolder.class),
                context.getBean(TaskDetailsHolder.class),
                applicationContext.getBean(TaskLogger.class),
                context.getBean(LocalDirectory.class),
                parquet
        );
    }

    // Builds the child context for one database. Its close() override also tears down the parent
    // and updates the holder.
    private ClassPathXmlApplicationContext initializeDbContext(
            MirrorDbContextHolder mirrorDbContextHolder,
            Long mirrorDbId,
            DatabaseType databaseType
    ) {
        // The false argument skips the automatic refresh, so the caller can set the parent,
        // profiles and property sources before refreshing.
        ClassPathXmlApplicationContext ctx = new ClassPathXmlApplicationContext(new String[]{"lordeTia-db-mirror.xml"}, false) {

            // Closing the child removes it from the holder first, closes it, and then closes its
            // parent. Closing the child alone therefore releases both contexts.
            @PreDestroy
            @Override
            public void close() {
                mirrorDbContextHolder.remove(this);
                ConsoleLog.log("Closing DB application context: " + getDisplayName());
                super.close();
                // The parent created in createAndStartParentContext is a
                // GenericApplicationContext, so this branch closes it.
                if (getParent() instanceof ConfigurableApplicationContext parentCtx) {
                    parentCtx.close();
                }
            }
        };
        // Example display name: "Mirror DB Context for: mirrorDbId=7, databaseType=" followed by
        // the enum value.
        ctx.setDisplayName("Mirror DB Context for: mirrorDbId=" + mirrorDbId + ", databaseType=" + databaseType);
        return ctx;
    }

    // Adds a highest-precedence property source to the child holding the db code and enum.
    // Connection-based types also get the driver code. Returns false only when such a type has no
    // mirror.jdbc.url.
    private boolean exposeAdditionalProperties(
            AbstractApplicationContext context,
            DynamicDatabaseProperties dynamicDatabaseProperties,
            DatabaseType databaseType,
            boolean requiresDbConnection
    ) {
        ApplicationContext parentContext = context.getParent();
        // Throws IllegalArgumentException if called before setParent.
        Assert.notNull(parentContext, "Parent context expected.");

        if (!requiresDbConnection) {
            ConfigurableEnvironment environment = context.getEnvironment();
            Map<String, Object> additionalProperties = Map.of(
                    "mirrorDbContext.dbCode", databaseType.getCode(),
                    "mirrorDbContext.dbEnum", databaseType
            );
            // addFirst gives these values precedence over every other property source already in
            // the child environment.
            environment.getPropertySources().addFirst(new MapPropertySource("mirrorDbContextProperties", additionalProperties));
            return true;
        }

        String mirrorJdbcUrl = dynamicDatabaseProperties.getProperty("mirror.jdbc.url");
        dynamicDatabaseProperties.getBooleanProperty("mirror.azure_storage.isFabric", false);

        // Null and empty URLs are treated the same way: the database is skipped, not failed.
        if (mirrorJdbcUrl == null || mirrorJdbcUrl.isEmpty()) {
            logger.info("Skipping mirror DB. Properties not available! MirrorDbType: {}, MirrorJdbcUrl: {}", databaseType, mirrorJdbcUrl);
            return false;
        }

        // The driver is derived from both the type code and the JDBC URL.
        DatabaseDriver databaseDriver = DatabaseDriver.from(databaseType.getCode(), mirrorJdbcUrl);

        ConfigurableEnvironment environment = context.getEnvironment();

        Map<String, Object> additionalProperties = Map.of(
                "mirrorDbContext.dbCode", databaseType.getCode(),
                "mirrorDbContext.dbEnum", databaseType,
                "mirrorDbContext.driverCode", databaseDriver.getCode()
        );
        environment.getPropertySources().addFirst(new MapPropertySource("mirrorDbContextProperties", additionalProperties));
        return true;
    }

    // Starts the per-database parent. Only mirror.db.type is loaded from ConfigService here, and
    // entity fields are exposed as mirrorDbContext.* properties for
    // MirrorDbParentContextConfiguration.
    private GenericApplicationContext createAndStartParentContext(MirrorDbEntity mirrorDbEntity) {
        DynamicDatabaseProperties dynamicDatabaseProperties = new DynamicDatabaseProperties(mirrorDbEntity.getId(), mirrorDbEntity.getIsDefaultDatabase());
        dynamicDatabaseProperties.loadPropertiesByKeys(List.of("mirror.db.type"), configService);

        String mirrorDbType = dynamicDatabaseProperties.getProperty("mirror.db.type");

        Map<String, Object> additionalProperties = new HashMap<>();
        additionalProperties.put("mirrorDbContext.dbId", mirrorDbEntity.getId());
        // A non-default database uses its id as suffix, e.g. id 12 gives "12".
        additionalProperties.put("mirrorDbContext.propertySuffix", mirrorDbEntity.getIsDefaultDatabase() ? "" : mirrorDbEntity.getId().toString()); // use empty suffix for configs of the default db
        additionalProperties.put("mirrorDbContext.dbAlias", mirrorDbEntity.getName());
        additionalProperties.put("mirrorDbContext.dbIsDefault", mirrorDbEntity.getIsDefaultDatabase());
        // Here the stored value goes to getByCode without upper-casing;
        // createAndInitializeMirrorDbContext upper-cases it first.
        additionalProperties.put("mirrorDbContext.type", DatabaseType.getByCode(mirrorDbType));
        additionalProperties.put("mirrorDbContext.endpointType", mirrorDbEntity.getType());

        // Overridden only to log the display name when the context closes.
        GenericApplicationContext ctx = new AnnotationConfigApplicationContext() {
            @Override
            public void close() {
                logger.info("Closing DB application context: " + getDisplayName());
                super.close();
            }
        };
        // With the main context as parent, its beans are visible to this context and, through it,
        // to the child.
        ctx.setParent(applicationContext);
        ctx.setDisplayName("Mirror DB Parent for mirrorDbId=" + mirrorDbEntity.getId() + ", databaseType=" + mirrorDbType);
        ctx.registerBean(MirrorDbParentContextConfiguration.class);
        // Added before refresh so beans of MirrorDbParentContextConfiguration can read these
        // values during startup.
        ctx.getEnvironment().getPropertySources().addFirst(new MapPropertySource("mirrorDbParentContextProperties", additionalProperties));
        // Refreshed right away; if the child is not created, the caller must close this context.
        ctx.refresh();
        return ctx;
    }

}
