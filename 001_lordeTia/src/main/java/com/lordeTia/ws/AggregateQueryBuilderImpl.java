/*
 * Builds AggregateQuery objects and passes the configured scope exclusion list only for tables
 * that report a sys_scope column. Each method fills the unused COUNT or MAX slot with null or an
 * empty list. It then hands everything to the AggregateQuery constructor, which applies the
 * exclusion filter.
 */
package com.lordeTia.ws;

import com.google.common.collect.ImmutableList;
import com.lordeTia.util.StringUtilsExtension;
import com.lordeTia.ws.requests.SncEncodedQuery;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component("aggregateQueryBuilder")
public class AggregateQueryBuilderImpl implements AggregateQueryBuilder {

  /**
   * Filled by Spring through the setter and null until then; the setter never stores null.
   */
  private String scopesToExclude;

  @Override
  public AggregateQuery countAggregateQuery(String tableName, String countColumnName, TableInfo tableInfo) {
    return new AggregateQuery(tableName, countColumnName, ImmutableList.of(), new SncEncodedQuery(), getScopesToExclude(tableInfo));
  }

  @Override
  public AggregateQuery countAggregateQuery(String tableName, String countColumnName,
                                       SncEncodedQuery sncEncodedQuery, TableInfo tableInfo) {
    return new AggregateQuery(tableName, countColumnName, ImmutableList.of(), sncEncodedQuery, getScopesToExclude(tableInfo));
  }

  @Override
  public AggregateQuery maxAggregateQuery(String tableName, ImmutableList<String> maxColumnNames,
                                     SncEncodedQuery sncEncodedQuery, TableInfo tableInfo) {
    // A null count column makes AggregateQuery.toString print the general aggregate form rather
    // than the count form.
    return new AggregateQuery(tableName, null, maxColumnNames, sncEncodedQuery, getScopesToExclude(tableInfo));
  }

  @Override
  public AggregateQuery countAndMaxAggregateQuery(String tableName, String countColumnName,
                                          ImmutableList<String> maxColumnNames, SncEncodedQuery sncEncodedQuery,
                                          TableInfo tableInfo) {
    return new AggregateQuery(tableName, countColumnName, maxColumnNames, sncEncodedQuery, getScopesToExclude(tableInfo));
  }

  private String getScopesToExclude(TableInfo tableInfo) {
    // An empty string makes AggregateQuery skip the scope condition, so tables without sys_scope
    // are never filtered by scope.
    return tableInfo.hasSysScopeColumn() ? scopesToExclude : "";
  }

  /**
   * Get from property {@code lordeTia.ws.scopesToExclude}. Scopes listed there are excluded from aggregate
   * queries on tables having a {@code sys_scope} column. All whitespace is removed from the value.
   */
  @Value("${lordeTia.ws.scopesToExclude:}")
  public void setScopesToExclude(String scopesToExclude) {
    // A null value maps to an empty string, which later disables the scope condition.
    this.scopesToExclude = scopesToExclude == null ? "" : StringUtilsExtension.trimAllWhitespace(scopesToExclude);
  }
}
