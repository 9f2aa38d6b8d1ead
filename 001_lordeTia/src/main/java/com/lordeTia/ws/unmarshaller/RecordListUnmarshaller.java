/*
 * Record-list reader for RecordList itself. supports matches only RecordList, and the injected
 * generic unmarshaller is exposed through getGenericRecordListUnmarshaller, the hook
 * AbstractRecordListUnmarshaller declares.
 */
package com.lordeTia.ws.unmarshaller;

import com.lordeTia.dto.snc.RecordList;
import com.lordeTia.ws.unmarshaller.generic.GenericRecordListUnmarshaller;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RecordListUnmarshaller extends AbstractRecordListUnmarshaller<RecordList> {

    @Autowired
    private GenericRecordListUnmarshaller<RecordList> genericRecordListUnmarshaller;

    @Override
    public boolean supports(Class<?> classType) {
        return RecordList.class.equals(classType);
    }

    /**
     * Returns the raw type, unlike the StringRecordList reader, which returns it parameterised.
     */
    @Override
    GenericRecordListUnmarshaller getGenericRecordListUnmarshaller() {
        return genericRecordListUnmarshaller;
    }
}
