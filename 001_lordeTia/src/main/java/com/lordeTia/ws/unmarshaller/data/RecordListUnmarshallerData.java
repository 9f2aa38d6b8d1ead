/*
 * Extends the record-list settings with a mirror database id and an optional data format. The
 * short constructor uses the same defaults as the parent's short constructor, including a null
 * system column list that the parent swaps for the default list. The long constructor passes every
 * shared setting to the parent before storing its own two fields.
 */
package com.lordeTia.ws.unmarshaller.data;

import com.google.common.collect.ImmutableList;
import com.lordeTia.domain.snow.DataFormat;
import com.lordeTia.dto.MirrorColumns;
import com.lordeTia.dto.snc.RecordList;
import com.lordeTia.service.mirror.SysColumnsList;
import com.lordeTia.service.synchronization.task.ReferenceFieldType;
import com.lordeTia.ws.SncReferenceFieldType;

import java.util.Optional;

public class RecordListUnmarshallerData extends AbstractRecordListUnmarshallerData<RecordList> {

    private final Long mirrorDbId;

    private final Optional<DataFormat> dataFormat;

    public RecordListUnmarshallerData(Long mirrorDbId, String tableName, MirrorColumns tableColumns, Optional<DataFormat> format) {
        this(mirrorDbId, tableName, tableColumns, ReferenceFieldType.SYS_IDS, SncReferenceFieldType.SYS_IDS, ImmutableList.of(), null, 250, format);
    }

    public RecordListUnmarshallerData(Long mirrorDbId, String tableName, MirrorColumns tableColumns, ReferenceFieldType referenceFieldType, SncReferenceFieldType sncReferenceFieldType, ImmutableList<String> specialExcludedColumns, SysColumnsList sysColumnsList, Integer processBatchSize, Optional<DataFormat> format) {
        super(tableName, tableColumns, referenceFieldType, sncReferenceFieldType, specialExcludedColumns, sysColumnsList, processBatchSize);
        this.mirrorDbId = mirrorDbId;
        // mirrorDbId and format get no null fallback, so a null format comes back from
        // getDataFormat as null, not as Optional.empty().
        this.dataFormat = format;
    }

    public Long getMirrorDbId() {
        return mirrorDbId;
    }

    public Optional<DataFormat> getDataFormat() {
        return dataFormat;
    }
}
