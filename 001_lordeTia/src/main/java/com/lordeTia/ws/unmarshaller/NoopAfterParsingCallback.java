/*
 * Callback that ignores the parsed RecordList, for use where nothing should run after parsing.
 */
package com.lordeTia.ws.unmarshaller;

import com.lordeTia.dto.snc.RecordList;

public class NoopAfterParsingCallback implements AbstractRecordListUnmarshaller.AfterParsingCallback {

    @Override public void afterParsing(final RecordList records) {
        // No logic
    }
}
