/*
 * Prepares records before they are written to a data lake target. String fields are first
 * truncated according to the upsert config; then, if a delete-flag column was given, soft-delete
 * flag values are applied to the same records.
 */
package com.lordeTia.service.mirror.migration.impl;

import com.lordeTia.dto.MirrorColumn;
import com.lordeTia.dto.snc.RecordList;
import com.lordeTia.mirrordb.UpsertConfig;
import com.lordeTia.mirrordb.impl.StringFieldsTruncationUpsertDataPreProcessor;
import com.lordeTia.mirrordb.impl.UpsertDataPreProcessor;
import com.lordeTia.service.mirror.db.DeleteConfig;

import java.util.Optional;

public class TablesToDataLakeDatabaseDataPreProcessor implements UpsertDataPreProcessor {

    /**
     * One truncation processor is shared by every instance, since it is static.
     */
    private final static StringFieldsTruncationUpsertDataPreProcessor truncation = new StringFieldsTruncationUpsertDataPreProcessor();
    private final Optional<SoftDeleteFlagPreProcessor> flagPreProcessor;

    public TablesToDataLakeDatabaseDataPreProcessor(MirrorColumn deleteFlagColumn, String deletedOnColumnName, DeleteConfig.DeleteFlagColumnValue deleteFlagValue) {
        // A null delete-flag column turns the soft-delete step off, and preProcess then only
        // truncates.
        flagPreProcessor = deleteFlagColumn == null ? Optional.empty() :
                Optional.of(new SoftDeleteFlagPreProcessor(deleteFlagColumn, deletedOnColumnName, deleteFlagValue));
    }

    @Override
    public void preProcess(UpsertConfig upsertConfig, RecordList data) {
        truncation.preProcess(upsertConfig, data);
        flagPreProcessor.ifPresent(p-> p.preProcess(upsertConfig, data));
    }
}
