/*
 * Marks every cache time-to-live property as refreshable in an embedded context that inherits from
 * its parent. The base holder's refreshable list is extended with these keys, so a change to one
 * of them can be applied without a full application restart.
 */
package com.lordeTia.service.cache;

import com.google.common.collect.ImmutableList;
import com.lordeTia.restart.EmbeddedContextHolder;

import java.util.List;

public class CacheEmbeddedContextHolder extends EmbeddedContextHolder {

    /**
     * One timeToLive key for each cache built in CacheManagerConfiguration except
     * mirrorDb-serverInfo, whose key is absent; a new cache's key becomes refreshable only once it
     * is listed here.
     */
    final ImmutableList<String> ALL_PROPERTIES = ImmutableList.of(
            "lordeTia.cache.snowObjects.timeToLive",
            "lordeTia.cache.snowViews.timeToLive",
            "lordeTia.cache.table.timeToLive",
            "lordeTia.cache.view.timeToLive",
            "lordeTia.cache.indexes.timeToLive",
            "lordeTia.cache.descendantsOfTableCache.timeToLive",
            "lordeTia.cache.displayValue.timeToLive",
            "lordeTia.cache.dataTypesCache.timeToLive",
            "lordeTia.cache.sysDbObjectsCache.timeToLive",
            "lordeTia.cache.displayValuesOverrides.timeToLive",
            "lordeTia.cache.aggregatePluginAvailabilityCache.timeToLive",
            "lordeTia.cache.dataArchivingPluginAvailabilityCache.timeToLive",
            "lordeTia.cache.tableRotationCache.timeToLive",
            "lordeTia.cache.sysChoicesCache.timeToLive",
            "lordeTia.cache.formListElementsCache.timeToLive",
            "lordeTia.cache.formSectionElements.timeToLive",
            "lordeTia.cache.formColumnLabelsCache.timeToLive",
            "lordeTia.cache.relatedTablesCache.timeToLive",
            "lordeTia.cache.tableRowCountCache.timeToLive",
            "lordeTia.cache.tableNewestEntryCache.timeToLive",
            "lordeTia.cache.loginAttemptCache.timeToLive");

    public CacheEmbeddedContextHolder() {
        setInheritFromParent(true);
    }

    @Override
    protected List<String> getRefreshableProperties() {
        // The list is extended in place with addAll, so the list returned by the superclass must
        // be mutable.
        List<String> refreshableProperties = super.getRefreshableProperties();
        refreshableProperties.addAll(ALL_PROPERTIES);
        return refreshableProperties;
    }

}
