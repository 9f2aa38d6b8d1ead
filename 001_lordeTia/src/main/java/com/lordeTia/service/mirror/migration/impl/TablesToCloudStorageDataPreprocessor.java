/*
 * Upsert preprocessor that runs two steps in a fixed order on the same RecordList: first the
 * supplied audit-columns preprocessor, then a string-field truncation step that all instances
 * share through a static field.
 */
package com.lordeTia.service.mirror.migration.impl;

import com.lordeTia.dto.snc.RecordList;
import com.lordeTia.mirrordb.UpsertConfig;
import com.lordeTia.mirrordb.impl.StringFieldsTruncationUpsertDataPreProcessor;
import com.lordeTia.mirrordb.impl.UpsertDataPreProcessor;

import java.util.List;

public class TablesToCloudStorageDataPreprocessor implements UpsertDataPreProcessor {

    private static final StringFieldsTruncationUpsertDataPreProcessor stringFieldsTruncationUpsertDataPreProcessor =
            new StringFieldsTruncationUpsertDataPreProcessor();

    private final List<UpsertDataPreProcessor> dataPreProcessors;

    public TablesToCloudStorageDataPreprocessor(UpsertDataPreProcessor auditColumnsAddingPreProcessor) {
        // List.of keeps this order and throws NullPointerException at construction if the audit
        // preprocessor is null. The audit step runs first, so whatever it adds is already in the
        // rows when truncation runs.
        this.dataPreProcessors = List.of(
                auditColumnsAddingPreProcessor,
                stringFieldsTruncationUpsertDataPreProcessor
        );
    }

    @Override
    public void preProcess(UpsertConfig upsertConfig, RecordList data) {
        dataPreProcessors.forEach(it -> it.preProcess(upsertConfig, data));
    }
}
