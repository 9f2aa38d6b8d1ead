package com.lordeTia.service.synchronization.validation.configuration;

import com.lordeTia.dto.snc.HasIndexResults;

import java.util.List;

/**
 * Checks whether columns of a table are indexed.
 */
public interface ServiceNowIndexChecker {

  /**
   * Checks, for a single table, whether each of the given columns is indexed.
   */
  HasIndexResults check(String tableName, List<String> columnsThatShouldBeIndexed);

}
