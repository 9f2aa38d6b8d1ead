/*
 * Removes every column named in the config's columns-not-to-update list from the record list's
 * columns in place. When that list is empty, nothing is done.
 */
package com.lordeTia.mirrordb.impl;

import com.lordeTia.dto.snc.RecordList;
import com.lordeTia.mirrordb.UpsertConfig;

public class ColumnExcludingUpsertDataPreProcessor implements UpsertDataPreProcessor {
    @Override
    public void preProcess(UpsertConfig upsertConfig, RecordList data) {
        if (!upsertConfig.getColumnsNotToUpdate().isEmpty()) {
            data.getColumns().removeByName(upsertConfig.getColumnsNotToUpdate());
        }
    }
}
