/*
 * Passes a record count through, but turns both null and -1 into null; for example, 42 stays 42.
 */
package com.lordeTia.dozer.converter;

import com.lordeTia.dozer.ObjectConverter;

import org.springframework.stereotype.Component;

@Component
public class ActivityLogRecordCountCustomConverter implements ObjectConverter<Long, Long> {

    @Override
    public Long convert(Long recordCountValue, Long destination) {
        return recordCountValue == null || recordCountValue == -1L ? null : recordCountValue;
    }
}
