/*
 * Ties the shared abstract record-list unmarshalling to plain RecordList results; only the target
 * class is supplied here.
 */
package com.lordeTia.ws.unmarshaller.generic;

import com.lordeTia.dto.snc.RecordList;

import org.springframework.stereotype.Component;

/**
 * Generic record list unmarshaller implementation.
 */
@Component
public class GenericRecordListUnmarshallerImpl extends AbstractGenericRecordListUnmarshaller<RecordList> {

    @Override
    Class<RecordList> getTargetClass() {
        return RecordList.class;
    }

}
