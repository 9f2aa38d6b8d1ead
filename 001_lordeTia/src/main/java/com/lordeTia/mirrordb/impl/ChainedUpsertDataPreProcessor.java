/*
 * Prepares a record list in place before upsert, first removing excluded columns and then
 * truncating string fields. It uses one shared static instance of each step for all callers.
 */
package com.lordeTia.mirrordb.impl;

import com.lordeTia.dto.snc.RecordList;
import com.lordeTia.mirrordb.UpsertConfig;

public class ChainedUpsertDataPreProcessor implements UpsertDataPreProcessor {
    private static final StringFieldsTruncationUpsertDataPreProcessor stringFieldsTruncationUpsertDataPreProcessor =
            new StringFieldsTruncationUpsertDataPreProcessor();
    private static final ColumnExcludingUpsertDataPreProcessor columnExcludingUpsertDataPreProcessor =
            new ColumnExcludingUpsertDataPreProcessor();

    @Override
    public void preProcess(UpsertConfig upsertConfig, RecordList data) {
        // Exclusion runs first, so truncation only works on the columns that remain.
        columnExcludingUpsertDataPreProcessor.preProcess(upsertConfig, data);

        stringFieldsTruncationUpsertDataPreProcessor.preProcess(upsertConfig, data);
    }
}
