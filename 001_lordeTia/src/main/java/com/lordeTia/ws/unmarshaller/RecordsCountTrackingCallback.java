/*
 * After-parsing callback that stores how many rows were parsed in the shared RecordsCountCapture.
 * A null list counts as zero, so the capture is overwritten on every call; for example, 25 rows
 * store 25.
 */
package com.lordeTia.ws.unmarshaller;

import com.lordeTia.dto.snc.RecordList;
import com.lordeTia.ws.captures.RecordsCountCapture;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RecordsCountTrackingCallback implements AbstractRecordListUnmarshaller.AfterParsingCallback {

    @Autowired
    private RecordsCountCapture recordsCountCapture;

    @Override public void afterParsing(final RecordList records) {
        int value;
        if (records == null) {
            value = 0;
        } else {
            value = records.size();
        }
        recordsCountCapture.set(value);
    }
}
