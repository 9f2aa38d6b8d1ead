/*
 * Reacts to a finished bean restart by inspecting the property names the event carries and
 * clearing the caches they feed. ServiceNow-prefixed properties clear every cache, Data
 * Viewer-prefixed ones clear just the DATA_VIEWER_CACHE_NAMES caches, and the data archiving
 * enabled flag clears the archiving availability cache. The three checks are independent, so one
 * event can trigger several clears.
 */
package com.lordeTia.service.cache;

import com.lordeTia.restart.BeansRestartFinishedEvent;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Component;

@Component
public class CacheClearingApplicationListener implements ApplicationListener<BeansRestartFinishedEvent> {

    private static final Logger logger = LoggerFactory.getLogger(CacheClearingApplicationListener.class);

    private static final String SERVICE_NOW_PROPERTIES_PREFIX = "serviceNow.";
    private static final String DATA_VIEWER_PROPERTIES_PREFIX = "lordeTia.dataViewer.";
    /**
     * Has to equal the cache name created in CacheManagerConfiguration, or clearing targets no
     * cache.
     */
    private static final String DATA_ARCHIVING_CACHE_NAME = "dataArchivingPluginAvailabilityCache";

    @Autowired
    private CacheService cacheService;

    @Override
    public void onApplicationEvent(BeansRestartFinishedEvent event) {
        if (containsPropertyStartingWith(event.getProperties(), SERVICE_NOW_PROPERTIES_PREFIX)) {
            logger.info("Clearing cache because some of ServiceNow properties (with prefix '{}') has changed.", SERVICE_NOW_PROPERTIES_PREFIX);
            cacheService.clearAllCaches();
        }
        if (containsPropertyStartingWith(event.getProperties(), DATA_VIEWER_PROPERTIES_PREFIX)) {
            logger.info("Clearing cache because some of Data Viewer properties (with prefix '{}') has changed.", DATA_VIEWER_PROPERTIES_PREFIX);
            CacheService.DATA_VIEWER_CACHE_NAMES.forEach(cacheName -> {
                logger.info("Clearing cache with name: {}", cacheName);
                cacheService.clearCache(cacheName);
            });
        }
        // Exact match rather than a prefix, so only this one key resets the archiving cache.
        if (event.getProperties().contains("lordeTia.replication.dataArchiving.enabled")) {
            logger.info("Clearing cache because '{}' has changed.", "lordeTia.replication.dataArchiving.enabled");
            cacheService.clearCache(DATA_ARCHIVING_CACHE_NAME);
        }
    }

    /**
     * Linear scan that stops at the first match; an empty set returns false and nothing is
     * cleared.
     */
    private boolean containsPropertyStartingWith(Set<String> properties, String prefix) {
        for (String property : properties) {
            if (property.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }
}
