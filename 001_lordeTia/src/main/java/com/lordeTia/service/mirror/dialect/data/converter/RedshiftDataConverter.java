/*
 * Sets up the Redshift data converter at startup. It registers the shared converters on this
 * instance first, then maps dialect column types to typed converters: boolean to Boolean, a fixed
 * set of integer-like types to Integer, and two counter types to BigInteger.
 */
package com.lordeTia.service.mirror.dialect.data.converter;

import com.lordeTia.service.mirror.dialect.data.converter.value.ValueConverter;

import jakarta.annotation.PostConstruct;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Dialect specific {@link com.lordeTia.service.mirror.dialect.data.converter.DataConverter}.
 *
 */
public class RedshiftDataConverter extends AbstractDataConverter {

    @Autowired
    @Qualifier("stringToBooleanConverter")
    private ValueConverter<?> stringToBooleanConverter;

    @Autowired
    @Qualifier("stringToIntegerConverter")
    private ValueConverter<?> stringToIntegerConverter;

    @Autowired
    @Qualifier("stringToBigIntegerConverter")
    private ValueConverter<?> stringToBigIntegerConverter;

    @Autowired
    private AllDatabasesValueConvertors allDatabasesValueConvertors;

    @PostConstruct
    public void init() {
        allDatabasesValueConvertors.init(this);

        registerValueConverter("boolean", stringToBooleanConverter);

        // Each listed type parses into Integer, so a null or empty string yields null while
        // non-numeric text throws from Integer.valueOf.
        List.of("day_of_week",
                "integer",
                "integer_date",
                "integer_time",
                "month_of_year",
                "nl_task_int1",
                "repeat_count",
                "week_of_month")
            .forEach(snowType -> this.registerValueConverter(snowType, stringToIntegerConverter));

        // These two types can exceed the int range, so they use BigInteger; for example,
        // "3000000000" parses here but would fail as an Integer.
        List.of("auto_increment",
            "order_index")
            .forEach(snowType -> this.registerValueConverter(snowType, stringToBigIntegerConverter));
    }

}
