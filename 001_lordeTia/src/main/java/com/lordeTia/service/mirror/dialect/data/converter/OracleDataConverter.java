/*
 * Applies the shared dialect converters plus a boolean converter qualified as
 * stringToBooleanConverter.
 */
package com.lordeTia.service.mirror.dialect.data.converter;

import com.lordeTia.service.mirror.dialect.data.converter.value.ValueConverter;

import jakarta.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public class OracleDataConverter extends AbstractDataConverter {

    @Autowired
    @Qualifier("stringToBooleanConverter")
    private ValueConverter stringToBooleanConverter;

    @Autowired
    private AllDatabasesValueConvertors allDatabasesValueConvertors;

    @PostConstruct
    public void init() {
        // Must run after injection so the shared registrar and the boolean converter are
        // available.
        allDatabasesValueConvertors.init(this);
        registerValueConverter("boolean", stringToBooleanConverter);
    }
}
