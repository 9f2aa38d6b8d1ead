/*
 * Returns true for ENABLED and ENABLED_WITHOUT_TRUNCATION and false for any other value, including
 * null, so the result is never null.
 */
package com.lordeTia.dozer.converter;

import com.lordeTia.domain.synchronization.AutoSchemaUpdate;
import com.lordeTia.dozer.ObjectConverter;

import org.springframework.stereotype.Component;

@Component
public class AutoSchemaUpdateToBooleanConverter implements ObjectConverter<AutoSchemaUpdate, Boolean> {

    @Override
    public Boolean convert(AutoSchemaUpdate source, Boolean destination) {
        return source == AutoSchemaUpdate.ENABLED
                || source == AutoSchemaUpdate.ENABLED_WITHOUT_TRUNCATION;
    }
}
