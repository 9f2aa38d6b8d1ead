package com.lordeTia.ws.impl.common;

import com.lordeTia.dto.snc.rotation.RotationSchedules;
import com.lordeTia.dto.snc.rotation.TableRotationGroup;
import com.lordeTia.dto.snc.rotation.TableRotationGroups;
import com.lordeTia.service.cache.CacheService;
import com.lordeTia.service.cache.CachedObjectWrapper;
import com.lordeTia.util.StringUtilsExtension;
import com.lordeTia.ws.requests.SncEncodedQuery;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Finds out whether there are rotation schedules associated with a table identified by its name.
 *
 */
@Component
public class SncRotationFinder {
    private final Logger logger = LoggerFactory.getLogger(getClass());
    private final CacheService cacheService;

    @Autowired
    public SncRotationFinder(CacheService cacheService) {
        this.cacheService = cacheService;
    }

    /**
     * Retrieves list of rotation groups for given table. Groups for the given table are first looked up from cache. If there is no
     * entry for that table, Web service queries ServiceNow for them.
     *
     * @param tableName The name of the snowTable to find rotation schedules for.
     */
    public TableRotationGroup findTableRotation(String tableName, TableAccess tableAccess) {
        CachedObjectWrapper<TableRotationGroup> tableRotationGroupWrapper;
        // try to get the table rotation from cache
        tableRotationGroupWrapper = cacheService.getTableRotationGroup(tableName);

        if (tableRotationGroupWrapper != null) {
            return tableRotationGroupWrapper.getObject();
        }

        // and if we did not find anything, we try it from snowTable this time
        List<CachedObjectWrapper<TableRotationGroup>> cachedTables =
                findTableRotationsAndCacheThem(Collections.singletonList(tableName), tableAccess);
        // Only exactly one group is accepted; zero or several give null.
        tableRotationGroupWrapper = cachedTables.size() == 1 ? cachedTables.getFirst() : null;

        if (tableRotationGroupWrapper != null) {
            return tableRotationGroupWrapper.getObject();
        } else {
            return null;
        }
    }

    private List<CachedObjectWrapper<TableRotationGroup>> findTableRotationsAndCacheThem(List<String> tableNames, TableAccess tableAccess) {
        List<CachedObjectWrapper<TableRotationGroup>> cachedTableRotationGroups =
                cacheService.getTableRotationGroups(tableNames);
        List<CachedObjectWrapper<TableRotationGroup>> result;

        // When every requested table is in the cache, no remote call is made; a null list also
        // takes this path.
        if (tableNames == null || cachedTableRotationGroups.size() == tableNames.size()) {
            logger.info("Got table rotations from cache.");
            result = cachedTableRotationGroups;
        } else {
            logger.info("Getting {} table rotations from ServiceNow.", tableNames.size());

            // On any cache miss, all requested tables are fetched again, not only the missing
            // ones.
            TableRotationGroups tableRotationGroups = getTableRotationGroups(tableNames, tableAccess);

            // Schedules are fetched only when groups were found, and they are attached before
            // caching.
            if (!tableRotationGroups.isEmpty()) {
                tableRotationGroups.setRotationSchedules(getRotationSchedules(tableNames, tableAccess, tableRotationGroups));
            }

            // The groups are cached even when none were found.
            cacheService.cacheTableRotationGroups(tableRotationGroups);

            logger.info("Found {} table rotations and cached them.", tableRotationGroups.size());

            // and final results is calculated
            result = new ArrayList<>(tableRotationGroups.size());
            // Each group is wrapped under its own table name.
            tableRotationGroups.forEach(tableRotationGroup ->
                    result.add(new CachedObjectWrapper<>(tableRotationGroup.getTableName(), tableRotationGroup)));
        }

        return result;
    }

    private TableRotationGroups getTableRotationGroups(List<String> tableNames, TableAccess tableAccess) {
        SncEncodedQuery encodedQuery = new SncEncodedQuery();

        if (tableNames != null && !tableNames.isEmpty()) {
            // The names are joined with commas after "nameIN", e.g. "nameINincident,task". A null
            // or empty list adds no filter.
            encodedQuery.andAppend("nameIN" + StringUtilsExtension.join(tableNames, ","));
        }

        return tableAccess.getDataFromTableRotationGroups(encodedQuery);
    }

    private RotationSchedules getRotationSchedules(List<String> tableNames, TableAccess tableAccess, TableRotationGroups tableRotationGroups) {
        SncEncodedQuery encodedQuery = new SncEncodedQuery();

        if (tableNames != null && !tableNames.isEmpty()) {
            // Filters schedules by the sys_ids of the groups found, joined with commas.
            encodedQuery.andAppend("nameIN" + StringUtilsExtension.join(tableRotationGroups.getSysIds(), ","));
        }

        return tableAccess.getDataFromRotationSchedules(encodedQuery);
    }

}
