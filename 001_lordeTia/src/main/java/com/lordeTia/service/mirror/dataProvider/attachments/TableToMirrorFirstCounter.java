/*
 * Counts attachments the other way round: it pages through the keys of the table being mirrored
 * and counts the attachments whose table_sys_id falls in each page. Each page is requested after
 * the last key of the previous page in sys_id order, and is captured in attachmentCounterCache
 * before its attachments are counted. Per-page counts are summed, and when requestMaxDate is set,
 * the server also returns the latest updated date, which is folded into a running maximum. The
 * loop stops when a page returns no keys.
 */
package com.lordeTia.service.mirror.dataProvider.attachments;

import com.lordeTia.dto.snc.AggregateResponse;
import com.lordeTia.dto.snc.Keys;
import com.lordeTia.service.logging.TaskLogger;
import com.lordeTia.service.mirror.SysColumns;
import com.lordeTia.service.mirror.SysColumnsList;
import com.lordeTia.service.mirror.dataProvider.KeyBasedDataProviderService;
import com.lordeTia.service.mirror.dataProvider.query.QueryProvider;
import com.lordeTia.service.mirror.interruption.SyncRunInterruptionChecker;
import com.lordeTia.service.mirror.tasks.LastSysIds;
import com.lordeTia.util.SncDateHelper;
import com.lordeTia.ws.requests.SncEncodedQuery;
import com.lordeTia.ws.requests.SncTables;

import java.util.ArrayList;
import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class TableToMirrorFirstCounter {

  @Autowired
  private TaskLogger taskLogger;

  @Autowired
  private SyncRunInterruptionChecker syncRunInterruptionChecker;

  @Autowired
  @Qualifier("keyBasedDataProviderServiceForTables")
  private KeyBasedDataProviderService dataProviderForTables;

  /**
   * This sets the page size, and therefore the length of the table_sys_idIN list sent for the
   * attachment count.
   */
  @Value("${serviceNow.number.of.keys}")
  private int keyBatchSize;

  @Autowired
  private AttachmentCounterCache attachmentCounterCache;

  @Autowired
  private SncDateHelper sncDateHelper;

  public AggregateResponse count(Long mirrorDbId, String tableName, SncEncodedQuery query, Date since, SysColumns sysColumns,
                                 boolean requestMaxDate) {
    String lastSysId = "";
    long totalCount = 0L;
    int i = 0;
    Keys mirroredTableKeys;
    Date maxDate = null;

    do {
      i++;
      syncRunInterruptionChecker.check();

      // A new QueryProvider is built for each page because its constructor copies the caller's
      // query, so paging conditions from earlier pages do not pile up.
      QueryProvider queryProvider = new QueryProvider(query, sncDateHelper);
      queryProvider.appendLastSysIds(LastSysIds.from(lastSysId), SysColumnsList.from(sysColumns).getSysIdColumns(), new ArrayList<>());
      // Ordering by sys_id makes the last key of a page the highest one, which is what the next
      // page's after-last-sys-id condition relies on.
      queryProvider.appendOrderBy(sysColumns.getSysIdColumnName());
      SncEncodedQuery modifiedQuery = queryProvider.get();

      taskLogger.log("%d. Number of keys in table to mirror: requesting data from %s", i, tableName, getClass());
      mirroredTableKeys = dataProviderForTables
          .getKeys(mirrorDbId, tableName, modifiedQuery, SysColumnsList.from(sysColumns), keyBatchSize);
      // Every page's keys are cached, including pages whose parents have no attachments.
      attachmentCounterCache.captureAllTableToMirrorKeys(mirroredTableKeys.toList());
      taskLogger.log("%d. Number of keys in table to mirror: received %,d keys", i, mirroredTableKeys.getCount(), getClass());

      syncRunInterruptionChecker.check();

      // An empty page means paging is over, so no attachment query is sent for it.
      if (mirroredTableKeys.getCount() > 0) {
        // The attachment filter starts from the page's parent ids only; the caller's query was
        // already applied when the keys were selected.
        queryProvider = new QueryProvider(new SncEncodedQuery("table_sys_idIN" + mirroredTableKeys.getCommaSeparatedKeys()),
            sncDateHelper);

        // When since is null no date condition is added, and every attachment of these parents is
        // counted.
        queryProvider.appendUpdatedSince(since, sysColumns);
        SncEncodedQuery sysAttachmentQuery = queryProvider.get();

        long attachmentsCount;

        // A plain count is enough without a max date; otherwise a single aggregate call returns
        // both values.
        if (!requestMaxDate) {
          taskLogger.log("%,d. Number of related attachments: requesting count", i, getClass());
          attachmentsCount = dataProviderForTables
              .getUpdatedCount(mirrorDbId, SncTables.SYS_ATTACHMENT.getName(), sysAttachmentQuery, null, SncTables.SYS_ATTACHMENT.getSysColumns(),
                  SncTables.SYS_ATTACHMENT.getTableInfo());
          taskLogger.log("%,d. Number of related attachments: received %,d", i, attachmentsCount, getClass());
        } else {
          taskLogger.log("%,d. Number of related attachments: requesting count and max date", i, getClass());
          AggregateResponse response = dataProviderForTables
              .getUpdatedCountAndMaxUpdatedDate(mirrorDbId, SncTables.SYS_ATTACHMENT.getName(), sysAttachmentQuery, null,
                  SncTables.SYS_ATTACHMENT.getSysColumns(), false, SncTables.SYS_ATTACHMENT.getTableInfo());
          taskLogger
              .log("%,d. Number of related attachments: received count = %,d and max date = %s", i, response.getCount(), response.getMax(),
                  getClass());
          attachmentsCount = response.getCount();

          maxDate = MaxDateSupport.getMax(maxDate, response.getMaxAsDate());
        }

        totalCount = totalCount + attachmentsCount;
      }

      // When the page is empty the cursor is not used again, because the loop condition ends the
      // loop.
      lastSysId = mirroredTableKeys.getLast();
    } while (mirroredTableKeys.getCount() > 0);

    return new AggregateResponse(totalCount, maxDate);
  }
}
