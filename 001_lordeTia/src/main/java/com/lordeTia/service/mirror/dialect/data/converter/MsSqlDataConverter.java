/*
 * Applies the shared dialect converters and then adds a boolean converter qualified as
 * stringBooleanToZeroOneConverter.
 */
package com.lordeTia.service.mirror.dialect.data.converter;

import com.lordeTia.service.mirror.dialect.data.converter.value.ValueConverter;

import jakarta.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public class MsSqlDataConverter extends AbstractDataConverter {

    @Autowired
    @Qualifier("stringBooleanToZeroOneConverter")
    private ValueConverter stringBooleanToZeroOneConverter;

    @Autowired
    private AllDatabasesValueConvertors allDatabasesValueConvertors;

    @PostConstruct
    public void init() {
        // Shared converters go first; none of them is registered for boolean.
        allDatabasesValueConvertors.init(this);
        registerValueConverter("boolean", stringBooleanToZeroOneConverter);
    }

}
