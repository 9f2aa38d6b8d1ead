/*
 * Configures the Synapse data converter at startup. The shared converter set registers on this
 * instance first, then boolean columns are mapped to a converter that writes "1" or "0" strings
 * and keeps existing 0/1 values as they are.
 */
package com.lordeTia.service.mirror.dialect.data.converter;

import com.lordeTia.service.mirror.dialect.data.converter.value.ValueConverter;

import jakarta.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Dialect specific {@link com.lordeTia.service.mirror.dialect.data.converter.DataConverter}.
 *
 */
public class SynapseDataConverter extends AbstractDataConverter {

    @Autowired
    @Qualifier("stringBooleanToZeroOneConverter")
    private ValueConverter stringBooleanToZeroOneConverter;

    @Autowired
    private AllDatabasesValueConvertors allDatabasesValueConvertors;

    @PostConstruct
    public void init() {
        allDatabasesValueConvertors.init(this);

        registerValueConverter("boolean", stringBooleanToZeroOneConverter);
    }

}
