/*
 * Counts attachments by paging through the attachment table and then keeping only those whose
 * parent record (table_sys_id) still matches the caller's query on the mirrored table. Each pass
 * fetches up to numberOfRecords attachment rows after the last attachment sys_id seen, asks the
 * mirrored table which of their parent ids pass the query, and adds the matching ones to the
 * total. When requestMaxDate is set, the latest replication date seen across all batches is
 * carried along too. The loop ends on the first empty batch, and interruption is checked before
 * and after each attachment fetch.
 */
package com.lordeTia.service.mirror.dataProvider.attachments;

import com.lordeTia.dto.MirrorColumn;
import com.lordeTia.dto.MirrorColumns;
import com.lordeTia.dto.snc.AggregateResponse;
import com.lordeTia.dto.snc.Keys;
import com.lordeTia.dto.snc.RecordList;
import com.lordeTia.service.logging.TaskLogger;
import com.lordeTia.service.mirror.SysColumns;
import com.lordeTia.service.mirror.SysColumnsList;
import com.lordeTia.service.mirror.dataProvider.KeyBasedDataProviderService;
import com.lordeTia.service.mirror.interruption.SyncRunInterruptionChecker;
import com.lordeTia.service.mirror.replication.impl.split.SysIdRangeSplitter;
import com.lordeTia.util.SncDateHelper;
import com.lordeTia.util.StringUtilsExtension;
import com.lordeTia.ws.requests.SncEncodedQuery;
import com.lordeTia.ws.requests.SncTables;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class SysAttachmentsFirstCounter {

  @Autowired
  @Qualifier("keyBasedDataProviderServiceForTables")
  private KeyBasedDataProviderService dataProviderForTables;

  @Autowired
  private SncDateHelper sncDateHelper;

  @Value("${serviceNow.number.of.records}")
  private Integer numberOfRecords;

  @Autowired
  private AttachmentDataProviderSupport attachmentDataProviderSupport;

  @Autowired
  private SyncRunInterruptionChecker syncRunInterruptionChecker;

  @Autowired
  private TaskLogger taskLogger;

  public AggregateResponse count(Long mirrorDbId, String tableName, SncEncodedQuery query, Date since, SysColumns sysColumns,
                                 boolean requestMaxDate) {
    String lastSysId = "";
    long totalCount = 0L;
    int i = 0;
    RecordList data;
    Date maxDate = null;

    do {
      syncRunInterruptionChecker.check();
      i++;

      MirrorColumns mirrorColumns = MirrorColumns.getAttachmentAndMirrorTableSysIdColumns();
      List<String> includeColumns = new ArrayList<>();
      includeColumns.add("sys_id"); //Explicitly add sys_id
      includeColumns.add("table_sys_id");
      // The date columns are requested only when a max date is wanted, because findOutMaxDate
      // reads them from the returned rows.
      if (requestMaxDate) {
        //We need to include and mirror all replication dates, because we need the latest value of any of them
        for (String replicationDateColumn : SncTables.SYS_ATTACHMENT.getSysColumns().getReplicationDateColumns()) {
          includeColumns.add(replicationDateColumn);
          mirrorColumns.addDatetimeCalendarConvertedColumn(MirrorColumn.createDateTimeMirrorColumn(replicationDateColumn));
        }
      }

      taskLogger.log("%,d. Number of attachments: requesting %,d keys from %s.", i, numberOfRecords, SncTables.SYS_ATTACHMENT.getName(), getClass());
      // lastSysId is the cursor: each request asks for the attachments that follow the last sys_id
      // of the previous batch.
      data = attachmentDataProviderSupport.getUpdatedDataFromAttachmentTable(mirrorDbId, tableName, includeColumns, mirrorColumns,
          since, lastSysId, numberOfRecords, SysIdRangeSplitter.SINGLE_RANGE);
      taskLogger.log("%,d. Number of attachments: received %,d keys.", i, data.size(), getClass());

      syncRunInterruptionChecker.check();

      // Parent ids drive the match against the mirrored table, while attachment ids drive paging.
      String commaSeparatedTableSysIds = data.columnValuesAsCsv("table_sys_id");
      String commaSeparatedSysIds = data.columnValuesAsCsv("sys_id");

      Keys mirroredTableKeys = Keys.empty();
      // With no parent ids there is nothing to match, so the remote call is skipped and
      // mirroredTableKeys stays empty, which makes every parent id in the batch unmatched.
      if (StringUtilsExtension.hasText(commaSeparatedTableSysIds)) {
        // A copy is used so the caller's query is not changed between batches; the IN filter is
        // added to every OR subquery so each branch is limited to this batch's parents.
        SncEncodedQuery mirroredTableEncodedQuery = query.getCopy().andAppendToAllSubQueries("sys_idIN" + commaSeparatedTableSysIds);

        taskLogger.log("%,d. Number of attachments: requesting keys from from %s.", i, tableName, getClass());
        mirroredTableKeys = dataProviderForTables
            .getKeys(mirrorDbId, tableName, mirroredTableEncodedQuery, SysColumnsList.from(sysColumns), data.size());
        taskLogger.log("%,d. Number of attachments: received %,d keys.", i, mirroredTableKeys.getCount(), getClass());
      }

      // The first subtraction finds the parent ids the mirrored table did not return, and the
      // second removes them from the batch's ids; e.g. parents A,B,C with A,C returned gives
      // unmatched [B], valid [A,C], adding 2.
      List<String> unmatchedKeys = StringUtilsExtension.subtractCsv(commaSeparatedTableSysIds, mirroredTableKeys.getCommaSeparatedKeys());
      List<String> validKeys = StringUtilsExtension.subtractCsv(commaSeparatedTableSysIds, String.join(",", unmatchedKeys));
      totalCount = totalCount + validKeys.size();

      maxDate = findOutMaxDate(data, maxDate, requestMaxDate, sysColumns);

      // On an empty batch this value is not used, because the loop condition below ends the loop.
      lastSysId = Keys.fromCommaSeparatedKeys(commaSeparatedSysIds).getLast();
    } while (!data.isEmpty());

    return new AggregateResponse(totalCount, maxDate);
  }

  /**
   * Returns the incoming maxDate unchanged when requestMaxDate is false; otherwise folds the
   * latest value of each of sysColumns' replication date columns in this batch into it through
   * MaxDateSupport.getMax.
   */
  public Date findOutMaxDate(RecordList data, Date maxDate, boolean requestMaxDate, SysColumns sysColumns) {
    if (requestMaxDate) {
      for (String replicationDateColumn : sysColumns.getReplicationDateColumns()) {

        final Date maxDateInData = data.findMaxDate(replicationDateColumn, sncDateHelper);
        maxDate = MaxDateSupport.getMax(maxDate, maxDateInData);
      }
    }
    return maxDate;
  }
}
