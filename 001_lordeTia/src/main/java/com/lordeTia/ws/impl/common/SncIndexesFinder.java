package com.lordeTia.ws.impl.common;

import com.lordeTia.dto.snc.HasIndexResult;
import com.lordeTia.dto.snc.Index;
import com.lordeTia.dto.snc.Indexes;
import com.lordeTia.service.cache.CacheService;
import com.lordeTia.util.lang.ExceptionUtils;
import com.lordeTia.ws.exception.SncIOException;
import com.lordeTia.ws.requests.SncEncodedQuery;

import jakarta.annotation.Resource;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

/**
 * Finds out whether there is an index on a supplied snowColumn of a given snowTable.
 *
 */
@Component
public class SncIndexesFinder {
    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Resource
    protected Map<String, String> snowWSObjectsNames;

    @Autowired
    private CacheService cacheService;

    /**
     * Retrieves list of index columns for given table. Indexes for the given table are first looked up from cache. If there is no
     * entry for that table, Web service queries ServiceNow for them.
     *
     * @param tableName The name of the snowTable to find indexes for.
     * @param tableAccess SOAP or REST implementation of the table access
     */
    public Indexes getIndexes(String tableName, TableAccess tableAccess) {
        try {
            Indexes indexes = cacheService.getIndexes(tableName);

            // On a cache miss the index table is queried, and whatever comes back is cached for
            // later calls.
            if (indexes == null) {
                indexes = tableAccess.getIndexesFromVDbIndex(new SncEncodedQuery("table_name=" + tableName));
                cacheService.cacheIndexes(tableName, indexes);
            }

            return indexes;
        } catch (SncIOException e) {
            String message = ExceptionUtils.getConcatenatedMessages(e);

            // A missing index web service counts as "no indexes": an empty result is returned and
            // not cached. Any other SncIOException is rethrown.
            if (message != null && message.contains("Web service not found")) {
                String snIndexTableName = snowWSObjectsNames.get("index");
                logger.debug("Failed to get indexes of '{}' because '{}' does not exist.", tableName, snIndexTableName);
                return new Indexes();
            }

            throw e;
        }
    }

    /**
     * Decides whether there is an index on a snowColumn of a given snowTable. Indexes for the given snowTable are first looked up
     * from cache. The result is then returned to the caller.
     *
     * @param tableNames The names of the tables to find indexes for.
     * @param columnName The name of the column to find in indexes.
     * @param tableAccess SOAP or REST implementation of the table access
     */
    public HasIndexResult hasIndexOn(List<String> tableNames, String columnName, TableAccess tableAccess) {
        Assert.notNull(tableNames, "Table name must not be null.");
        Assert.notNull(columnName, "Column name must not be null.");
        // Indexes of all given tables are merged, so a match on any one of them counts.
        Indexes indexes = new Indexes();

        for (String tableName : tableNames) {
            indexes.addAll(getIndexes(tableName, tableAccess));
        }

        boolean hasAclIssue = false;

        // With no indexes at all, the dictionary table is checked as well. If it also returns
        // none, hasAclIssue is set.
        if (indexes.isEmpty()) {
            hasAclIssue = getIndexes(snowWSObjectsNames.get("dictionary"), tableAccess).isEmpty();
        }

        // The probe is a one-column Index for this column, so the result follows Index equality.
        boolean hasIndexOn = indexes.contains(new Index(Collections.singletonList(columnName)));

        return new HasIndexResult(hasIndexOn, hasAclIssue, true);
    }

}
