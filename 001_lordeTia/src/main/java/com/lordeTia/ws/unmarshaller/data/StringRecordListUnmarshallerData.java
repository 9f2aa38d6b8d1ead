/*
 * Record-list settings for string record lists, with both reference field modes fixed to SYS_IDS
 * and no excluded columns. Only the system column list and the batch size vary, and the parent
 * turns null for either into its default.
 */
package com.lordeTia.ws.unmarshaller.data;

import com.google.common.collect.ImmutableList;
import com.lordeTia.dto.MirrorColumns;
import com.lordeTia.dto.snc.StringRecordList;
import com.lordeTia.service.mirror.SysColumnsList;
import com.lordeTia.service.synchronization.task.ReferenceFieldType;
import com.lordeTia.ws.SncReferenceFieldType;

public class StringRecordListUnmarshallerData extends AbstractRecordListUnmarshallerData<StringRecordList> {

    public StringRecordListUnmarshallerData(String tableName, MirrorColumns tableColumns, SysColumnsList sysColumnsList, Integer processBatchSize) {
        super(tableName, tableColumns, ReferenceFieldType.SYS_IDS, SncReferenceFieldType.SYS_IDS, ImmutableList.of(), sysColumnsList, processBatchSize);
    }

}
