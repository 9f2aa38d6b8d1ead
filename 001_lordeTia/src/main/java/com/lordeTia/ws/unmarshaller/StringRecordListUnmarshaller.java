/*
 * Record-list reader for StringRecordList. supports accepts only that class, and the injected
 * generic unmarshaller, typed for StringRecordList, is handed to the abstract parent through
 * getGenericRecordListUnmarshaller.
 */
package com.lordeTia.ws.unmarshaller;

import com.lordeTia.dto.snc.StringRecordList;
import com.lordeTia.ws.unmarshaller.generic.GenericRecordListUnmarshaller;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class StringRecordListUnmarshaller extends AbstractRecordListUnmarshaller<StringRecordList> {

    @Autowired
    private GenericRecordListUnmarshaller<StringRecordList> genericRecordListUnmarshaller;

    @Override
    public boolean supports(Class classType) {
        return StringRecordList.class.equals(classType);
    }

    @Override
    public GenericRecordListUnmarshaller<StringRecordList> getGenericRecordListUnmarshaller() {
        return genericRecordListUnmarshaller;
    }
}
