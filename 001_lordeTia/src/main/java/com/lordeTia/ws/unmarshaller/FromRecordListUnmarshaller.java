/*
 * Contract for producing a T from an existing T and a RecordList.
 */
package com.lordeTia.ws.unmarshaller;

import com.lordeTia.dto.snc.RecordList;

public interface FromRecordListUnmarshaller<T> {

    T fromRecordList(T existingRecord, RecordList recordList);

}
