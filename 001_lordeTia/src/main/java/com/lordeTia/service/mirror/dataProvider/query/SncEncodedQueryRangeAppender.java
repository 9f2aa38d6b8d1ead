/*
 * Turns a Guava Range<String> into comparison conditions on one column and adds them to every
 * subquery of the wrapped query. Closed bounds use >= and <=, open bounds use > and <. A closed
 * bound equal to SingleSysIdRange's first or last sys_id is left out, so a range that spans those
 * end ids adds no condition on that side.
 */
package com.lordeTia.service.mirror.dataProvider.query;

import com.google.common.collect.BoundType;
import com.google.common.collect.Range;
import com.lordeTia.service.mirror.replication.impl.split.SingleSysIdRange;
import com.lordeTia.ws.requests.SncEncodedQuery;

class SncEncodedQueryRangeAppender {

  private final SncEncodedQuery sncEncodedQuery;

  public SncEncodedQueryRangeAppender(SncEncodedQuery sncEncodedQuery) {
    this.sncEncodedQuery = sncEncodedQuery;
  }

  /**
   * A null range or an unbounded side adds nothing. The same query instance is returned; e.g. the
   * open range (c, k) on sys_id adds sys_id>c and sys_id<k.
   */
  public SncEncodedQuery appendRange(Range<String> range, String columnName) {
    if (range != null && range.hasLowerBound()) {
      appendLowerBound(columnName, range.lowerEndpoint(), range.lowerBoundType());
    }

    if (range != null && range.hasUpperBound()) {
      appendUpperBound(columnName, range.upperEndpoint(), range.upperBoundType());
    }

    return sncEncodedQuery;
  }

  private void appendLowerBound(String columnName, Object bound, BoundType boundType) {
    // Only a closed bound is skipped here; an open bound at the same value is still appended as a
    // strict comparison.
    if (boundType == BoundType.CLOSED && SingleSysIdRange.getInstance().getFirstSysId().equals(bound)) {
      return;
    }

    StringBuilder condition = new StringBuilder();
    condition.append(columnName);

    if (boundType == BoundType.CLOSED) {
      condition.append(">=");
    } else {
      condition.append(">");
    }

    condition.append(bound);

    sncEncodedQuery.andAppendToAllSubQueries(condition.toString());
  }

  private void appendUpperBound(String columnName, Object bound, BoundType boundType) {
    if (boundType == BoundType.CLOSED && SingleSysIdRange.getInstance().getLastSysId().equals(bound)) {
      return;
    }

    StringBuilder condition = new StringBuilder();
    condition.append(columnName);

    if (boundType == BoundType.CLOSED) {
      condition.append("<=");
    } else {
      condition.append("<");
    }

    condition.append(bound);

    sncEncodedQuery.andAppendToAllSubQueries(condition.toString());
  }
}
