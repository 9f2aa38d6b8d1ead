/*
 * Configures the PostgreSQL data converter at startup: after injection, the shared converter set
 * registers its entries on this instance, then boolean columns are mapped to a converter that
 * turns strings into Boolean values.
 */
package com.lordeTia.service.mirror.dialect.data.converter;

import com.lordeTia.service.mirror.dialect.data.converter.value.ValueConverter;

import jakarta.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Implementation of {@link AbstractDataConverter} for PostgreSQL database.
 *
 */
public class PostgreSqlDataConverter extends AbstractDataConverter {

    @Autowired
    @Qualifier("stringToBooleanConverter")
    private ValueConverter stringToBooleanConverter;

    @Autowired
    private AllDatabasesValueConvertors allDatabasesValueConvertors;

    @PostConstruct
    public void init() {
        // Shared registrations run first, so the boolean mapping below is added after them.
        allDatabasesValueConvertors.init(this);

        registerValueConverter("boolean", stringToBooleanConverter);
    }

}
