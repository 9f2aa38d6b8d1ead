/*
 * Before an upsert, stamps every row of the batch with one shared timestamp in the configured
 * created-on audit column, obtained from a date provider that shapes the value for the batch's
 * columns and data format.
 */
package com.lordeTia.service.mirror.migration.impl;

import com.lordeTia.domain.snow.DataFormat;
import com.lordeTia.dto.snc.RecordList;
import com.lordeTia.mirrordb.CurrentDateProvider;
import com.lordeTia.mirrordb.UpsertConfig;
import com.lordeTia.mirrordb.impl.MirrorAuditColumns;
import com.lordeTia.mirrordb.impl.UpsertDataPreProcessor;

public class AuditColumnsAddingPreProcessor implements UpsertDataPreProcessor {
  private final MirrorAuditColumns mirrorAuditColumns;
  private final CurrentDateProvider currentDateProvider;
  private final DataFormat dataFormat;

  public AuditColumnsAddingPreProcessor(
    MirrorAuditColumns mirrorAuditColumns,
    CurrentDateProvider currentDateProvider,
    DataFormat dataFormat) {
    this.mirrorAuditColumns = mirrorAuditColumns;
    this.currentDateProvider = currentDateProvider;
    this.dataFormat = dataFormat;
  }

  @Override
  public void preProcess(UpsertConfig upsertConfig, RecordList data) {
    // The date is taken once per batch, so all rows receive an identical value; the upsert config
    // is not consulted.
    Object now = currentDateProvider.getCurrentDate(data.getColumns(), dataFormat);
    data.forEach(row -> row.setValue(mirrorAuditColumns.getCreatedOnAuditColumn().getName(), now));
  }

}
