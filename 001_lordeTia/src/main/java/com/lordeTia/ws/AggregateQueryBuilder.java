/*
 * Declares the methods that produce AggregateQuery objects for COUNT, for MAX or for both. Each
 * also receives the table's TableInfo.
 */
package com.lordeTia.ws;

import com.google.common.collect.ImmutableList;
import com.lordeTia.ws.requests.SncEncodedQuery;

public interface AggregateQueryBuilder {

    /**
     * Count variant with no caller-supplied filter.
     */
    AggregateQuery countAggregateQuery(String tableName, String countColumnName, TableInfo tableInfo);

    AggregateQuery countAggregateQuery(String tableName, String countColumnName,
                                  SncEncodedQuery sncEncodedQuery, TableInfo tableInfo);

    /**
     * MAX variant with no COUNT column.
     */
    AggregateQuery maxAggregateQuery(String tableName, ImmutableList<String> maxColumnNames,
                                      SncEncodedQuery sncEncodedQuery, TableInfo tableInfo);

  AggregateQuery countAndMaxAggregateQuery(String tableName, String countColumnName,
                                           ImmutableList<String> maxColumnNames, SncEncodedQuery sncEncodedQuery,
                                           TableInfo tableInfo);
}
