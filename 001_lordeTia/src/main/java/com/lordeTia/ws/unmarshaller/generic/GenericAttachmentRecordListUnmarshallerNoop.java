/*
 * Attachment unmarshaller that does no conversion, built on the generic no-op parent with
 * AttachmentRecordList as the type it creates.
 */
package com.lordeTia.ws.unmarshaller.generic;

import com.lordeTia.dto.MirrorColumn;
import com.lordeTia.dto.MirrorColumns;
import com.lordeTia.dto.snc.AttachmentRecordList;
import com.lordeTia.dto.snc.RecordRow;

import java.util.Map;

public class GenericAttachmentRecordListUnmarshallerNoop extends GenericRecordListUnmarshallerNoop<AttachmentRecordList> implements GenericAttachmentRecordListUnmarshaller {

    public GenericAttachmentRecordListUnmarshallerNoop() {
        super(AttachmentRecordList.class);
    }

    @Override
    public void processCell(String columnName, String value, RecordRow record, MirrorColumns columns, Map<String, MirrorColumn> mirrorColumnsByOriginalName, String sysId, int position, Long mirrorDbId) {
        // Unlike the component version, the data column is added here as an ordinary column with
        // its string unchanged.
        record.addColumn(columnName, value);
    }

}
