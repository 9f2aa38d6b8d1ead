package com.lordeTia.ws.unmarshaller.generic;

import com.lordeTia.dto.MirrorColumn;
import com.lordeTia.dto.MirrorColumns;
import com.lordeTia.dto.snc.AttachmentRecordList;
import com.lordeTia.dto.snc.RecordRow;

import java.util.Map;

public interface GenericAttachmentRecordListUnmarshaller extends GenericRecordListUnmarshaller<AttachmentRecordList> {

    /**
     * Handles one cell of an attachment row. It takes the cell's column name and value, the target
     * row, the column inputs of prepareValue, and the row's attachment sys id and position.
     */
    void processCell(String columnName, String value, RecordRow record, MirrorColumns mirrorColumns, Map<String, MirrorColumn> mirrorColumnsByOriginalName, String sysId, int position, Long mirrorDbId);

}
