/*
 * Applies the shared dialect converters and then adds a boolean converter qualified as
 * stringBooleanToZeroOneConverter.
 */
package com.lordeTia.service.mirror.dialect.data.converter;

import com.lordeTia.service.mirror.dialect.data.converter.value.ValueConverter;

import jakarta.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public class FabricWarehouseDataConverter extends AbstractDataConverter {

    @Autowired
    @Qualifier("stringBooleanToZeroOneConverter")
    private ValueConverter stringBooleanToZeroOneConverter;

    @Autowired
    private AllDatabasesValueConvertors allDatabasesValueConvertors;

    @PostConstruct
    public void init() {
        // The shared set registers no boolean converter, so the boolean entry below is the only
        // one for that type.
        allDatabasesValueConvertors.init(this);
        registerValueConverter("boolean", stringBooleanToZeroOneConverter);
    }
}
