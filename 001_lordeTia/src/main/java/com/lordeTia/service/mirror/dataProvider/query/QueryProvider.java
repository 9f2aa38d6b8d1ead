/*
 * Holds its own copy of an SncEncodedQuery and lets callers add filters to it: replication-date
 * lower bounds, deletion filters, last-sys-id paging, sys_id ranges and ORDERBY clauses. Each
 * append changes the held query in place, and get() returns that same object, so appends made
 * after get() still show up in it. Filters go through andAppendToAllSubQueries so they apply to
 * every OR branch, while ORDERBY is added once with a plain append.
 */
package com.lordeTia.service.mirror.dataProvider.query;

import com.google.common.collect.Range;
import com.lordeTia.service.mirror.SysColumn;
import com.lordeTia.service.mirror.SysColumns;
import com.lordeTia.service.mirror.dataProvider.LastSysIdQueryBuilder;
import com.lordeTia.service.mirror.replication.impl.split.SingleSysIdRange;
import com.lordeTia.service.mirror.tasks.LastSysIds;
import com.lordeTia.util.SncDateHelper;
import com.lordeTia.ws.requests.SncEncodedQuery;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.springframework.util.Assert;

public class QueryProvider {
  private final static String[] EMPTY_STRING_ARRAY = new String[0];
  private final SncDateHelper sncDateHelper;
  private final SncEncodedQuery query;

  /**
   * Copying the query keeps the caller's instance unchanged, and a null query becomes an empty
   * one.
   */
  public QueryProvider(SncEncodedQuery query, SncDateHelper sncDateHelper) {
    this.sncDateHelper = sncDateHelper;
    if (query != null) {
      this.query = query.getCopy();
    } else {
      this.query = new SncEncodedQuery();
    }
  }

  public QueryProvider(SncDateHelper sncDateHelper) {
    this(new SncEncodedQuery(), sncDateHelper);
  }

  /**
   * A null since adds nothing. Otherwise, for replication columns a and b, the tokens are a >= T
   * ^OR b >= T with T formatted in UTC, so a record matches when either date is at or after since.
   */
  public void appendUpdatedSince(Date since, SysColumns sysColumns) {
    if (since != null) {
      List<String> toAppend = new LinkedList<>();

      for (int i = 0; i < sysColumns.getReplicationDateColumns().size(); i++) {
        String replicationDateColumn = sysColumns.getReplicationDateColumns().get(i);

        if (i > 0) {
          //Multiple replication date columns are combined with OR
          toAppend.add("^OR");
        }
        toAppend.add(replicationDateColumn);
        toAppend.add(">=");
        toAppend.add(sncDateHelper.formatDate(since, SncDateHelper.UTC_TIME_ZONE));
      }

      query.andAppendToAllSubQueries(toAppend.toArray(EMPTY_STRING_ARRAY));
    }
  }

  /**
   * Unlike the updated-since filter, this one uses only the first replication date column. It
   * fails on a null since, and it adds the tablename dependency filter before the date condition.
   */
  public void appendDeletedSince(Date since, SysColumns sysColumns, List<String> deleteDependencies) {
    Assert.notNull(since, "Date since cannot be null");

    appendDeleteDependenciesForAuditDelete(deleteDependencies);

    query.andAppendToAllSubQueries(sysColumns.getReplicationDateColumns().getFirst(), ">=",
        sncDateHelper.formatDate(since, SncDateHelper.UTC_TIME_ZONE));
  }

  /**
   * A null list fails the Spring assertion with IllegalArgumentException, and the tablename IN
   * condition is added to every subquery.
   */
  public void appendDeleteDependenciesForAuditDelete(List<String> deleteDependencies) {
    Assert.notNull(deleteDependencies, "Table dependencies must be specified to build delete query");

    final String subQuery = SncEncodedQuery.fieldIn("tablename", deleteDependencies).toString();
    query.andAppendToAllSubQueries(subQuery);
  }

  /**
   * A null lastSysIds adds nothing. Otherwise it needs one value per sys_id column, and the raw
   * query is replaced with the builder's output.
   */
  public void appendLastSysIds(LastSysIds lastSysIds, List<SysColumn> sysIdColumns, List<String> prefixes) {
    if (lastSysIds != null) {
      Assert.isTrue(lastSysIds.size() == sysIdColumns.size(), "LastSysIds and sysColumns must contain the same number of records.");
      this.query.setRaw(LastSysIdQueryBuilder.get().build(this.query, lastSysIds, sysIdColumns, prefixes).getRawQuery());
    }
  }

  /**
   * In the shortcut case, the paging condition is folded into the range: range [a, m] with last id
   * f becomes (f, m], meaning > f and <= m. This path needs the range to have an upper bound. If f
   * lies beyond the range, Guava's openClosed or intersection throws IllegalArgumentException.
   */
  public void appendLastSysIdsAndRange(LastSysIds lastSysIds, Range<String> range, List<SysColumn> sysIdColumns, List<String> prefixes) {
    if (lastSysIds != null && lastSysIds.size() == 1 && range != null && SingleSysIdRange.getInstance().isValid(lastSysIds.getFirst())) {
      final Range<String> lastSysIdRange = Range.openClosed(lastSysIds.getFirst(), range.upperEndpoint());
      final Range<String> rangeToAppend = range.intersection(lastSysIdRange);

      appendRange(rangeToAppend, sysIdColumns.getFirst().getName());
    } else {
      appendLastSysIds(lastSysIds, sysIdColumns, prefixes);
      appendRange(range, sysIdColumns.getFirst().getName());
    }
  }

  public void andAppendToAllSubQueries(final String toAppend) {
    query.andAppendToAllSubQueries(toAppend);
  }

  public void appendOrderBy(String columnName) {
    appendOrderByInternal(columnName);
  }

  /**
   * A null or empty list adds nothing, and each name becomes its own ORDERBY clause in list order.
   */
  public void appendOrderBy(List<String> columnNames) {
    if (columnNames == null || columnNames.isEmpty()) {
      return;
    }

    for (String columnName : columnNames) {
      appendOrderByInternal(columnName);
    }
  }

  private void appendOrderByInternal(String csvColumns) {
    query.andAppend("ORDERBY").append(csvColumns);
  }

  public void appendRange(Range<String> range, String columnName) {
    new SncEncodedQueryRangeAppender(query).appendRange(range, columnName);
  }

  /**
   * Builds a standalone query that holds only the range conditions, for callers that do not need a
   * provider.
   */
  public static SncEncodedQuery createRangeQueryRange(Range<String> range, String columnName) {
    return new SncEncodedQueryRangeAppender(new SncEncodedQuery()).appendRange(range, columnName);
  }

  public SncEncodedQuery get() {
    return query;
  }
}
