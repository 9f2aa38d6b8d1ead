/*
 * Manages the embedded mirror database Spring context and changes its parent's lifecycle in four
 * places. It adds fixed property names, plus four names per database driver, to the parent's
 * refreshable properties. It clears the mirror cache before each context is created. It adds a
 * derived driver code as the top-priority property source. On close, it shuts down each per-mirror
 * child context, destroying that context's executor bean first, and only then lets the parent
 * close the embedded context.
 */
package com.lordeTia.mirrordb_impl;

import com.lordeTia.database.DatabaseDriver;
import com.lordeTia.database.DatabaseType;
import com.lordeTia.domain.config.ConfigEntity;
import com.lordeTia.mirrordb.MirrorDbCache;
import com.lordeTia.mirrordb.config.MirrorDbContextHolder;
import com.lordeTia.restart.EmbeddedContextHolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.context.ApplicationContext;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.env.MutablePropertySources;
import org.springframework.core.env.PropertySource;

public class MirrorDbEmbeddedContextHolder extends EmbeddedContextHolder {

    private final MirrorDbCache mirrorDbCache;

    public MirrorDbEmbeddedContextHolder(MirrorDbCache mirrorDbCache) {
        this.mirrorDbCache = mirrorDbCache;
    }

    @Override
    protected List<String> getRefreshableProperties() {
        // Fixed property names, added to whatever list the parent returns.
        List<String> staticPropertiesToAdd = Arrays.asList(
                "mirror.db.type",
                "lordeTia.mirrorTable.storeDateTimeWithLocalTimezone",
                "lordeTia.mirrorTable.storeGlideDurationAsNumber",
                "lordeTia.mirrorTable.storeTimerAsNumber",
                "lordeTia.mirrorTable.storeScheduleDateTimeAsDatetime",
                "lordeTia.mirrorTable.storeJsonAsJson",
                "lordeTia.mirrorTable.storeJsonAsJsonb",
                "mirror.oracle.jdbc.useSqlLobValueObject",
                "mirror.synapse.azure.endpointUrl",
                "mirror.synapse.azure.blobUrl",
                "mirror.synapse.azure.storageAuthType",
                "lordeTia.auditColumnNamePrefix",
                "lordeTia.auditColumn.createdOn",
                "lordeTia.auditColumn.updatedOn",
                "lordeTia.auditColumn.deletedOn",
                "lordeTia.auditColumn.deleted",
                "lordeTia.auditColumn.shard",
                "mirror.synapse.azure.fileMaxRows",
                "mirror.redshift.jdbc.sanitizeKeyWords",
                "mirror.redshift.s3.fileMaxRows",
                "lordeTia.replication.intermediaryFile.emptyValuesAsNull",
                "lordeTia.mirrorTable.timeZone",
                "lordeTia.mirrorTable.storeDateTimeWithLocalTimezone",
                "mirror.database.logDuration",
                "mirror.database.captureMetrics"
        );

        // The capacity is sized ahead from the three sources; it affects only allocation, not the
        // contents.
        List<String> allPropertiesToAdd = new ArrayList<>(
                staticPropertiesToAdd.size() +
                        ConfigEntity.DATABASE_PROPERTY_KEYS.size() +
                        (DatabaseDriver.values().length * 5)
        );

        allPropertiesToAdd.addAll(staticPropertiesToAdd);
        allPropertiesToAdd.addAll(ConfigEntity.DATABASE_PROPERTY_KEYS);

        // Each driver adds four keys built from its code, e.g. code "x" gives mirror.x.useUnicode,
        // mirror.x.indexType, mirror.x.copyIntoStrategy and mirror.x.setJdbcTypes.
        for (DatabaseDriver databaseDriver : DatabaseDriver.values()) {
            allPropertiesToAdd.add("mirror." + databaseDriver.getCode() + ".useUnicode");
            allPropertiesToAdd.add("mirror." + databaseDriver.getCode() + ".indexType");
            allPropertiesToAdd.add("mirror." + databaseDriver.getCode() + ".copyIntoStrategy");
            allPropertiesToAdd.add("mirror." + databaseDriver.getCode() + ".setJdbcTypes");
        }

        // The parent's list is extended in place and returned, so that list must be mutable.
        List<String> refreshableProperties = super.getRefreshableProperties();
        refreshableProperties.addAll(allPropertiesToAdd);
        return refreshableProperties;
    }

    @Override
    public void createEmbeddedContext() {
        // Server info and newest entries cached under the previous context are cleared first, so
        // the new context never receives them.
        mirrorDbCache.clearAll();
        super.createEmbeddedContext();
    }

    @Override
    protected void tweakPropertySources(MutablePropertySources mutablePropertySources) {
        // The parent's changes run first, so the lookups below see the sources it set up.
        super.tweakPropertySources(mutablePropertySources);

        // Scans the sources in priority order and returns the first non-null value as text, or
        // null if no source has the key.
        Function<String, String> findProperty = propName -> {
            for (PropertySource<?> propertySource : mutablePropertySources) {
                Object value = propertySource.getProperty(propName);
                if (value != null) {
                    return value.toString();
                }
            }
            return null;
        };

        // mirror.db.type must be set: a missing key makes toUpperCase throw NullPointerException,
        // and an unknown name makes valueOf throw IllegalArgumentException.
        DatabaseType type = DatabaseType.valueOf(findProperty
            .apply("mirror.db.type")
            .toUpperCase());

        // Types that need no database connection get no driver code property.
        if (!DatabaseType.requiresDbConnection(type)) {
            return; // if you don't need DB also it won't need a driver
        }

        Boolean.parseBoolean(findProperty
            .apply("mirror.azure_storage.isFabric"));

        // The driver is chosen from both the database type and the JDBC URL.
        DatabaseDriver databaseDriver = DatabaseDriver.from(
            findProperty.apply("mirror.db.type"),
            findProperty.apply("mirror.jdbc.url")
        );
        // addFirst puts this source ahead of all others, so its mirror.jdbc.driverCode wins over
        // any value for that key elsewhere.
        mutablePropertySources.addFirst(new MapPropertySource(
            "MirrorDbEmbeddedContextHolder",
            Map.of(
                "mirror.jdbc.driverCode",
                databaseDriver.getCode()
            )));
    }

    @Override
    public void closeEmbeddedContext() {
        ApplicationContext embeddedContext = getEmbeddedContext();
        // Child contexts are fetched from the embedded context, so this must run while that
        // context is still open, before the parent closes it.
        MirrorDbContextHolder mirrorDbContextHolder = embeddedContext.getBean(MirrorDbContextHolder.class);
        try {
            mirrorDbContextHolder.forEach(ctx -> {
                try {
                    try {
                        // The executor bean is destroyed before its context closes, and the
                        // finally block closes the context even if the lookup or destroy fails.
                        DisposableBean bean = ctx.getBean("dpExecutor", DisposableBean.class);
                        bean.destroy();
                    } finally {
                        ctx.close();
                    }
                } catch (Exception e) {
                    // A failure in one child is logged at info level and the loop moves on, so one
                    // failing context does not stop the others from closing.
                    LoggerFactory.getLogger(getClass()).info("Failed to close mirror db context.");
                }
            });
        } catch (Exception ex) {
            // A failure of the loop itself is logged too, and the parent close below still runs
            // afterwards.
            LoggerFactory.getLogger(getClass()).info("Failed to close mirror db contexts.");
        }

        super.closeEmbeddedContext();
    }
}
