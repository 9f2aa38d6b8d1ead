/*
 * Builds the JCache manager for the application: it loads a manager from lordeTia-ehcache.xml on
 * the classpath, unwraps it to the native Ehcache manager and creates each named cache
 * programmatically. Every cache gets an on-heap pool capped at a fixed number of entries and a
 * time-to-live in seconds read from the environment, defaulting to 120 when the property is
 * absent. The caches exist as soon as this bean is created, so CacheService code can look them up
 * by name.
 */
package com.lordeTia.service.cache;

import com.lordeTia.service.LordeTiaException;

import java.io.IOException;
import java.net.URI;
import java.time.Duration;
import java.time.temporal.ChronoUnit;

import javax.cache.CacheManager;
import javax.cache.Caching;
import javax.cache.spi.CachingProvider;

import org.ehcache.config.builders.CacheConfigurationBuilder;
import org.ehcache.config.builders.ExpiryPolicyBuilder;
import org.ehcache.config.builders.ResourcePoolsBuilder;
import org.ehcache.expiry.ExpiryPolicy;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;
import org.springframework.core.io.DefaultResourceLoader;

@Configuration
public class CacheManagerConfiguration {

    @Autowired
    private Environment env;

    @Bean
    public CacheManager ehcacheManager() {
        CachingProvider cachingProvider = Caching.getCachingProvider();
        // A missing XML resource fails startup with a LordeTiaException from getURI; the null
        // class loader lets the provider use its default one.
        CacheManager cacheManager = cachingProvider.getCacheManager(getURI("classpath:lordeTia-ehcache.xml"), null);

        // Unwrapping lets caches be defined with Ehcache's own builders instead of JCache
        // configuration objects.
        org.ehcache.CacheManager ehCacheManager = cacheManager.unwrap(org.ehcache.CacheManager.class);

        // The second argument caps heap entries: 1 for caches such as dataTypesCache and
        // sysDbObjectsCache that CacheService keys with one fixed key, 5000 for per-table caches,
        // 10000 for login attempts.
        ehCacheManager.createCache(CacheService.TABLE_NAMES_CACHE_NAME, createCacheConfiguration("lordeTia.cache.snowObjects.timeToLive", 1L));
        ehCacheManager.createCache(CacheService.VIEW_NAMES_CACHE_NAME, createCacheConfiguration("lordeTia.cache.snowViews.timeToLive", 1L));
        ehCacheManager.createCache(CacheService.TABLE_CACHE_NAME, createCacheConfiguration("lordeTia.cache.table.timeToLive", 5000L));
        ehCacheManager.createCache(CacheService.VIEW_CACHE_NAME, createCacheConfiguration("lordeTia.cache.view.timeToLive", 5000L));
        ehCacheManager.createCache(CacheService.INDEX_CACHE_NAME, createCacheConfiguration("lordeTia.cache.indexes.timeToLive", 5000L));
        ehCacheManager.createCache("descendantsOfTableCache", createCacheConfiguration("lordeTia.cache.descendantsOfTableCache.timeToLive", 5000L));
        ehCacheManager.createCache("displayValueCache", createCacheConfiguration("lordeTia.cache.displayValue.timeToLive", 5000L));
        ehCacheManager.createCache(CacheService.DATA_TYPES_CACHE_NAME, createCacheConfiguration("lordeTia.cache.dataTypesCache.timeToLive", 1L));
        ehCacheManager.createCache(CacheService.SYS_DB_OBJECT_CACHE_NAME, createCacheConfiguration("lordeTia.cache.sysDbObjectsCache.timeToLive", 1L));
        ehCacheManager.createCache("displayValuesOverridesCache", createCacheConfiguration("lordeTia.cache.displayValuesOverrides.timeToLive", 1L));
        ehCacheManager.createCache("aggregatePluginAvailabilityCache", createCacheConfiguration("lordeTia.cache.aggregatePluginAvailabilityCache.timeToLive", 1L));
        ehCacheManager.createCache("dataArchivingPluginAvailabilityCache", createCacheConfiguration("lordeTia.cache.dataArchivingPluginAvailabilityCache.timeToLive", 1L));
        ehCacheManager.createCache(CacheService.TABLE_ROTATION_GROUP_CACHE_NAME, createCacheConfiguration("lordeTia.cache.tableRotationCache.timeToLive", 5000L));
        ehCacheManager.createCache("mirrorDb-serverInfo", createCacheConfiguration("lordeTia.cache.mirrorDb-serverInfo.timeToLive", 1L));
        ehCacheManager.createCache(CacheService.SYS_CHOICES_CACHE_NAME, createCacheConfiguration("lordeTia.cache.sysChoicesCache.timeToLive", 5000L));
        ehCacheManager.createCache(CacheService.FORM_LIST_ELEMENTS_CACHE_NAME, createCacheConfiguration("lordeTia.cache.formListElementsCache.timeToLive", 5000L));
        ehCacheManager.createCache(CacheService.FORM_SECTION_ELEMENTS_CACHE_NAME, createCacheConfiguration("lordeTia.cache.formSectionElements.timeToLive", 5000L));
        ehCacheManager.createCache(CacheService.FORM_COLUMN_LABELS_CACHE_NAME, createCacheConfiguration("lordeTia.cache.formColumnLabelsCache.timeToLive", 5000L));
        ehCacheManager.createCache(CacheService.RELATED_TABLES_CACHE_NAME, createCacheConfiguration("lordeTia.cache.relatedTablesCache.timeToLive", 5000L));
        ehCacheManager.createCache("tableRowCountCache", createCacheConfiguration("lordeTia.cache.tableRowCountCache.timeToLive", 5000L));
        ehCacheManager.createCache("tableNewestEntryCache", createCacheConfiguration("lordeTia.cache.tableNewestEntryCache.timeToLive", 5000L));
        ehCacheManager.createCache(CacheService.LOGIN_ATTEMPT_CACHE_NAME, createCacheConfiguration("lordeTia.cache.loginAttemptCache.timeToLive", 10000L));
        return cacheManager;
    }

    /**
     * ttlSecondsKey names a property holding seconds; size is the entry limit of the heap pool.
     */
    private CacheConfigurationBuilder<Object, Object> createCacheConfiguration(final String ttlSecondsKey, final Long size) {
        final long ttlSeconds;
        // An absent property is logged as a warning and defaults to 120 seconds; a present but
        // non-numeric value makes getProperty throw, stopping startup.
        if (!env.containsProperty(ttlSecondsKey)) {
            ttlSeconds = 120L;
            LoggerFactory.getLogger(getClass()).warn("Property '{}' not found. Defaulting to {} seconds.", ttlSecondsKey, ttlSeconds);
        } else {
            ttlSeconds = env.getProperty(ttlSecondsKey, Long.class, 120L);
        }
        CacheConfigurationBuilder<Object, Object> cacheBuilder =
                CacheConfigurationBuilder.newCacheConfigurationBuilder(
                        Object.class, Object.class, ResourcePoolsBuilder.heap(size)
                );
        // The builder is immutable, withExpiry returns a new instance
        if (ttlSeconds == 0L) {
            // A ttl of 0 means entries never expire.
            cacheBuilder = cacheBuilder.withExpiry(ExpiryPolicy.NO_EXPIRY);
        } else if (ttlSeconds > 0L) {
            // A positive value expires each entry that many seconds after it is stored; for
            // example 300 gives five minutes.
            cacheBuilder = cacheBuilder.withExpiry(ExpiryPolicyBuilder.timeToLiveExpiration(Duration.of(ttlSeconds, ChronoUnit.SECONDS)));
        }
        // A negative ttl skips both branches, leaving the builder's default expiry in place.
        return cacheBuilder;
    }

    /**
     * Turns a Spring resource location such as a classpath: path into a URI, wrapping an
     * IOException in LordeTiaException with the location in the message.
     */
    private static URI getURI(String resource) {
        try {
            return new DefaultResourceLoader().getResource(resource).getURI();
        } catch (IOException e) {
            throw new LordeTiaException("Failed to find a resource: " + resource, e);
        }
    }
}
