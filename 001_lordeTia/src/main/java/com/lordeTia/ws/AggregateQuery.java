/*
 * Holds one aggregate request against a table: an encoded filter plus an optional COUNT column and
 * zero or more MAX columns. The constructor replaces a null query with an empty one and a null MAX
 * list with an empty list. It may also add a scope condition to every sub-query. toString tells
 * count-only requests apart from the rest.
 */
package com.lordeTia.ws;

import com.google.common.collect.ImmutableList;
import com.lordeTia.util.StringUtilsExtension;
import com.lordeTia.ws.requests.SncEncodedQuery;

import java.util.Objects;

/**
 * Consists of table name, the {@link SncEncodedQuery query} and {@code COUNT} parameter
 */
public class AggregateQuery {

  private final String tableName;
  private final SncEncodedQuery encodedQuery;
  private final String countColumnName;
  private final ImmutableList<String> maxColumnNames;

  public AggregateQuery(String tableName, String countColumnName, ImmutableList<String> maxColumnNames,
                        SncEncodedQuery sncEncodedQuery, String csvScopesToExclude) {
    this.tableName = tableName;
    this.countColumnName = countColumnName;
    // A null query becomes a fresh SncEncodedQuery, so the scope append below and toString always
    // have an object to work on.
    this.encodedQuery = Objects.requireNonNullElseGet(sncEncodedQuery, SncEncodedQuery::new);
    this.maxColumnNames = maxColumnNames == null ? ImmutableList.of() : maxColumnNames;

    // A null or empty scope list adds no condition; otherwise rows pass when sys_scope is empty or
    // not among the listed scopes.
    if (csvScopesToExclude != null && !csvScopesToExclude.isEmpty()) {
      encodedQuery.andAppendToAllSubQueries("sys_scopeISEMPTY^ORsys_scopeNOT IN" + csvScopesToExclude);
    }
  }

  public String getTableName() {
    return tableName;
  }

  public SncEncodedQuery getEncodedQuery() {
    return encodedQuery;
  }

  public String getCountColumnName() {
    return countColumnName;
  }

  public ImmutableList<String> getMaxColumnNames() {
    return maxColumnNames;
  }

  @Override
  public String toString() {
    // The count-only form is printed only when there are no MAX columns and the count column is
    // non-empty.
    if (!maxColumnNames.isEmpty() || countColumnName == null || countColumnName.isEmpty()) {
      return String.format("Aggregate query: table='%s', query='%s', "
        + "countColumnName='%s', maxColumnNames='%s'", tableName, encodedQuery,
          countColumnName, StringUtilsExtension.join(maxColumnNames, ","));
    } else {
      return String.format("Count request: COUNT(%s) FROM '%s' WHERE '%s'",
          countColumnName, tableName, encodedQuery);
    }
  }
}
