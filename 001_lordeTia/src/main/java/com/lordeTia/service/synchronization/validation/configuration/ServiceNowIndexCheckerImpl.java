/*
 * Reports, for each requested column, whether the remote service has an index on it for one table,
 * after dropping cached index data for that table.
 */
package com.lordeTia.service.synchronization.validation.configuration;

import com.google.common.collect.ImmutableMap;
import com.lordeTia.dto.snc.HasIndexResults;
import com.lordeTia.service.cache.CacheService;
import com.lordeTia.ws.SncService;

import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import org.springframework.stereotype.Component;

@Component
public class ServiceNowIndexCheckerImpl
    implements ServiceNowIndexChecker
{

  private final SncService sncService;
  private final CacheService cacheService;

  public ServiceNowIndexCheckerImpl(final SncService sncService, final CacheService cacheService) {
    this.sncService = sncService;
    this.cacheService = cacheService;
  }

  @Override
  public HasIndexResults check(final String tableName, final List<String> columnsThatShouldBeIndexed) {
    // Drops any cached index entry for this table, so the lookups below do not reuse an earlier
    // result.
    cacheService.evict("indexesCache", tableName);
    // Makes one hasIndexOn call per column. An empty list gives an empty map, and a repeated
    // column name makes toImmutableMap throw.
    return new HasIndexResults(columnsThatShouldBeIndexed.stream()
        .collect(ImmutableMap.toImmutableMap(Function.identity(), (columnName) -> sncService.hasIndexOn(Collections.singletonList(tableName), columnName))));
  }

}
