package com.lordeTia.ws.unmarshaller.generic;

import com.lordeTia.dto.MirrorColumns;
import com.lordeTia.dto.snc.RecordList;
import com.lordeTia.dto.snc.RecordRow;

import java.util.List;

/**
 * Missing columns logger, where the columns indicated in definition of the table is bigger than available in record
 */
public interface MissingColumnsLogger {

    /**
     * Log record
     */
    public void log(RecordRow record, MirrorColumns mirrorColumns, List<String> mirrorColumnsOriginalNames, UnmarshallerContext ctx);

    /**
     * Log summary of all records
     */
    public void logSummary(RecordList records, UnmarshallerContext ctx);

}
