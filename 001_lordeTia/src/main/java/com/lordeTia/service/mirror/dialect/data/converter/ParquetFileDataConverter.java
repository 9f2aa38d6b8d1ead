/*
 * Converter used for Parquet files. It combines the shared dialect set with typed converters for
 * booleans, integer-like types, date-time types, durations, timers and schedule dates.
 */
package com.lordeTia.service.mirror.dialect.data.converter;

import com.lordeTia.service.mirror.dialect.data.converter.value.ValueConverter;

import jakarta.annotation.PostConstruct;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public class ParquetFileDataConverter extends AbstractDataConverter {

    @Autowired
    @Qualifier("stringToBooleanConverter")
    private ValueConverter<?> stringToBooleanConverter;
    @Autowired
    @Qualifier("stringToLongConverter")
    private ValueConverter<?> stringToLongConverter;
    @Autowired
    @Qualifier("dateTimeToParquetConverter")
    private ValueConverter<?> dateTimeToParquetConverter;

    @Autowired
    @Qualifier("glideDurationParquetConverter")
    private ValueConverter<?> glideDurationParquetConverter;

    @Autowired
    @Qualifier("timerParquetConverter")
    private ValueConverter<?> timerParquetConverter;

    @Autowired
    @Qualifier("scheduleDateTimeParquetConverter")
    private ValueConverter<Object> scheduleDateTimeParquetConverter;

    @Autowired
    private AllDatabasesValueConvertors allDatabasesValueConvertors;

    @PostConstruct
    public void init() {
        // Registered before the shared set, which adds no boolean entry, so this order has no
        // effect on results.
        registerValueConverter("boolean", stringToBooleanConverter);
        allDatabasesValueConvertors.init(this);

        List.of("auto_increment",
                        "day_of_week",
                        "integer",
                        "integer_date",
                        "integer_time",
                        "month_of_year",
                        "nl_task_int1",
                        "order_index",
                        "repeat_count",
                        "week_of_month")
                .forEach(it -> registerValueConverter(it, stringToLongConverter));

        // All date and time types share one converter; date and glide_date are not in this list
        // and get the shared converter only when JDBC types are enabled.
        List.of("datetime",
                "due_date",
                "glide_date_time",
                "glide_time",
                "time").forEach(it -> registerValueConverter(it, dateTimeToParquetConverter));

        // The shared set already registered converters for these three types. Each entry added
        // here uses mask 0, so it matches every call and, coming later, its output replaces the
        // shared one. Both converters still run and both are reported to the callback.
        registerValueConverter("glide_duration", glideDurationParquetConverter);
        registerValueConverter("timer", timerParquetConverter);
        // Example: a schedule_date_time call with flags 3 runs the shared calendar converter
        // first, then this one, and returns this one's result.
        registerValueConverter("schedule_date_time", scheduleDateTimeParquetConverter);
    }
}
