/*
 * Rewrites an encoded query so it only matches records that come after a given tuple of last
 * sys_ids, for paging over one or more sys_id columns. build first orders the columns by prefix
 * with SysIdColumnsSorter. Then, for each NQ-separated chunk of the input query, it adds one OR
 * branch per column position and ANDs the chunk onto each branch.
 */
package com.lordeTia.service.mirror.dataProvider;

import com.lordeTia.service.mirror.SysColumn;
import com.lordeTia.service.mirror.tasks.LastSysIds;
import com.lordeTia.ws.requests.SncEncodedQuery;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;

public class LastSysIdQueryBuilder {

  private final SysIdColumnsSorter sysIdColumnsSorter = new SysIdColumnsSorter();

  /**
   * One shared instance is enough because neither this class nor its sorter keeps state between
   * calls.
   */
  private static final LastSysIdQueryBuilder INSTANCE = new LastSysIdQueryBuilder();

  public static LastSysIdQueryBuilder get() {
    return INSTANCE;
  }

  public SncEncodedQuery build(
      SncEncodedQuery sncEncodedQuery,
      LastSysIds lastSysIds,
      List<SysColumn> sysIdColumns,
      List<String> prefixes) {
    List<SysColumn> sysIdColumnsSorted =
        sysIdColumnsSorter.getSortedSysIdColumns(sysIdColumns, prefixes);

    SncEncodedQuery resultQuery = new SncEncodedQuery();
    if (lastSysIds.containsOnlyEmptyString()) {
      resultQuery.andNewQueryAppend(sncEncodedQuery.getRawQuery());
    } else {
      Iterator<String> subQueryIterator = sncEncodedQuery.splitIntoIteratorByNQ();

      while (subQueryIterator.hasNext()) {
        String chunk = subQueryIterator.next();

        // Take sorted columns a_sys_id, b_sys_id, last sys_ids x, y and the chunk active=true.
        // This gives the branches a_sys_id>x and a_sys_id=x^b_sys_id>y, each ANDed with
        // active=true and joined by NQ, so a record qualifies when its tuple is greater than (x,
        // y).
        for (int lastColumnIdx = 0; lastColumnIdx < sysIdColumnsSorted.size(); lastColumnIdx++) {
          SncEncodedQuery subQuery = new SncEncodedQuery();

          for (int j = 0; j <= lastColumnIdx; j++) {
            if (!subQuery.isEmpty()) {
              subQuery.append("^");
            }

            subQuery.append(sysIdColumnsSorted.get(j).getName());

            // lastSysIds is read by column position, so it needs an entry for every sorted column.
            // An empty entry makes the final comparison != instead of >.
            String sysId = lastSysIds.get(j);
            if ("".equals(sysId)) {
              sysId = null;
            }

            if (j < lastColumnIdx) {
              subQuery.append("=");
            } else {
              if (sysId == null) {
                subQuery.append("!=");
              } else {
                subQuery.append(">");
              }
            }

            subQuery.append(sysId);
          }

          resultQuery.andNewQueryAppend(subQuery.toString());
          resultQuery.andAppend(chunk);
        }
      }
    }
    return resultQuery;
  }

  public static class SysIdColumnsSorter {

    public List<SysColumn> getSortedSysIdColumns(
        List<SysColumn> sysIdColumns, List<String> prefixes) {

      if (sysIdColumns != null && sysIdColumns.size() > 1 && prefixes != null) {
        List<SysColumn> sysColumns = new ArrayList<>();

        for (String prefix : prefixes) {
          Optional<SysColumn> sysColumn =
              sysIdColumns.stream()
                  .filter(it -> it.getName().startsWith(prefix + "_"))
                  .findFirst();

          sysColumn.ifPresent(sysColumns::add);
        }

        return sysColumns;
      }

      return sysIdColumns;
    }
  }
}
