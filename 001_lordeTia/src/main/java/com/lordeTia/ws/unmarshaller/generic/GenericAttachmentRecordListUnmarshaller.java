package com.lordeTia.ws.unmarshaller.generic;

import com.lordeTia.dto.MirrorColumn;
import com.lordeTia.dto.MirrorColumns;
import com.lordeTia.dto.snc.AttachmentRecordList;
import com.lordeTia.dto.snc.RecordRow;

import java.util.Map;

public interface GenericAttachmentRecordListUnmarshaller extends GenericRecordListUnmarshaller<AttachmentRecordList> {

    /**
     * Handles one cell of an attachment row. It takes the same table and column inputs as
     * prepareValue, plus the target row and its index.
     */
    void processCell(String tableName, String columnName, RecordRow record, MirrorColumns mirrorColumns, Map<String, MirrorColumn> mirrorColumnsByOriginalName, String cellValue, int recordRowIndex, Long mirrorDbId);

}
