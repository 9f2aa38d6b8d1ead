/*
 * Hook that may modify a record list's rows before an upsert.
 */
package com.lordeTia.mirrordb.impl;

import com.lordeTia.dto.snc.RecordList;
import com.lordeTia.mirrordb.UpsertConfig;

public interface UpsertDataPreProcessor {
    void preProcess(UpsertConfig upsertConfig, RecordList data);
}
