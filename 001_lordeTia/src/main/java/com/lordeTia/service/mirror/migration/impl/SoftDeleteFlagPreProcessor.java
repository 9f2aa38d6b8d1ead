/*
 * Upsert preprocessor that derives a soft-delete flag for every row from a deleted-on column. It
 * writes the configured true or false value into the flag column.
 */
package com.lordeTia.service.mirror.migration.impl;

import com.lordeTia.dto.MirrorColumn;
import com.lordeTia.dto.snc.RecordList;
import com.lordeTia.mirrordb.UpsertConfig;
import com.lordeTia.mirrordb.impl.UpsertDataPreProcessor;
import com.lordeTia.service.mirror.db.DeleteConfig;

public class SoftDeleteFlagPreProcessor implements UpsertDataPreProcessor {

    private final MirrorColumn deleteFlagColumn;
    private final String deletedOnColumnName;
    private final DeleteConfig.DeleteFlagColumnValue deleteFlagValue;

    public SoftDeleteFlagPreProcessor(
            MirrorColumn deleteFlagColumn,
            String deletedOnColumnName,
            DeleteConfig.DeleteFlagColumnValue deleteFlagValue
    ) {
        this.deleteFlagColumn = deleteFlagColumn;
        this.deletedOnColumnName = deletedOnColumnName;
        this.deleteFlagValue = deleteFlagValue;
    }

    @Override
    public void preProcess(UpsertConfig upsertConfig, RecordList data) {
        data.forEach(row -> {
            // A missing deleted-on column counts as not deleted. Example: a row whose deleted-on
            // raw value is a timestamp gets getValueTrue(), while a row with null or no such
            // column gets getValueFalse(). Any earlier value in the flag column is overwritten.
            boolean deleted = row.containsColumn(deletedOnColumnName) && row.getRawValue(deletedOnColumnName) != null;
            row.setValue(deleteFlagColumn.getName(), deleted ? deleteFlagValue.getValueTrue() : deleteFlagValue.getValueFalse());
        });
    }

}
