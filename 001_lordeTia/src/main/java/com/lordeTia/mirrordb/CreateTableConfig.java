/*
 * Holds the settings for creating a table: whether it is transient, per-column default values, an
 * optional sys_id column name and data type converter options. Fields are final and set only in
 * the constructors. The static factories choose the simplest constructor that fits, and
 * fromWithSysIdColumnName builds a copy only when the sys_id name actually changes. Default values
 * are either a shared current-date-time marker or a numeric string checked on creation.
 */
package com.lordeTia.mirrordb;

import com.google.common.collect.ImmutableMap;
import com.lordeTia.dto.MirrorColumn;
import com.lordeTia.service.mirror.dialect.dataType.DataTypeConverterOptions;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.Assert;

/**
 * Configuration of create table operation.
 */

public class CreateTableConfig {

    private final boolean isTransient;

    /**
     * The two shorter constructors set this to an empty map rather than leaving it unset.
     */
    private final ImmutableMap<MirrorColumn, DefaultValue> columnsWithDefaultValue;

    /**
     * If specified, sys_id field created will be renamed to this name.
     */
    private final MirrorColumn sysIdColumnName;

    private final DataTypeConverterOptions converterOptions;

    public CreateTableConfig(boolean isTransient, DataTypeConverterOptions converterOptions) {
        this(isTransient, ImmutableMap.of(), converterOptions);
    }

    public CreateTableConfig(boolean isTransient, ImmutableMap<MirrorColumn, DefaultValue> columnsWithDefaultValue, DataTypeConverterOptions converterOptions) {
        // A null sys_id name here means no rename is applied.
        this(isTransient, columnsWithDefaultValue, null, converterOptions);
    }

    public CreateTableConfig(boolean isTransient, ImmutableMap<MirrorColumn, DefaultValue> columnsWithDefaultValue, MirrorColumn sysIdColumnName,
                             DataTypeConverterOptions converterOptions) {
        this.isTransient = isTransient;
        this.columnsWithDefaultValue = columnsWithDefaultValue;
        this.sysIdColumnName = sysIdColumnName;
        // A null argument falls back to DEFAULT, so converterOptions() never returns null and
        // callers need no null check.
        this.converterOptions = converterOptions != null ? converterOptions : DataTypeConverterOptions.DEFAULT;
    }

    public boolean isTransient() {
        return isTransient;
    }

    public DataTypeConverterOptions converterOptions() {
        return converterOptions;
    }

    public ImmutableMap<MirrorColumn, DefaultValue> columnsWithDefaultValue() {
        return columnsWithDefaultValue;
    }

    public MirrorColumn getSysIdColumnName() {
        return sysIdColumnName;
    }


    public static CreateTableConfig from(boolean isTransient, DataTypeConverterOptions converterOptions) {
        return isTransient ? transientConfig(converterOptions) : notTransientConfig(converterOptions);
    }

    public static CreateTableConfig from(boolean isTransient, ImmutableMap<MirrorColumn, DefaultValue> columnsWithDefaultValue,
                                         DataTypeConverterOptions converterOptions) {
        // An empty map gives the same result as the two-argument from, so the map is not stored; a
        // non-empty map goes through the three-argument constructor with no sys_id name.
        if(columnsWithDefaultValue.isEmpty()) {
            return isTransient ? transientConfig(converterOptions) : notTransientConfig(converterOptions);
        } else {
            return new CreateTableConfig(isTransient, columnsWithDefaultValue, converterOptions);
        }
    }

    public static CreateTableConfig fromWithSysIdColumnName(CreateTableConfig createTableConfig, MirrorColumn sysIdColumnName) {
        // Objects.equals treats two nulls as equal, so an unchanged or still-absent name returns
        // the same instance instead of building a new one.
        if(Objects.equals(createTableConfig.sysIdColumnName, sysIdColumnName)) {
            return createTableConfig;
        } else {
            return new CreateTableConfig(createTableConfig.isTransient, createTableConfig.columnsWithDefaultValue, sysIdColumnName,
                    createTableConfig.converterOptions());
        }
    }

    /**
     * Starts from a non-transient config with no default values, then applies the name; a null
     * name returns that default config unchanged.
     */
    public static CreateTableConfig fromDefaultWithSysIdColumnName(MirrorColumn sysIdColumnName, DataTypeConverterOptions converterOptions) {
        final CreateTableConfig createTableConfig = defaultConfig(converterOptions);
        return fromWithSysIdColumnName(createTableConfig, sysIdColumnName);
    }

    public static CreateTableConfig transientConfig(DataTypeConverterOptions converterOptions) {
        return new CreateTableConfig(true, converterOptions);
    }

    private static CreateTableConfig notTransientConfig(DataTypeConverterOptions converterOptions) {
        return new CreateTableConfig(false, converterOptions);
    }

    public static CreateTableConfig defaultConfig(DataTypeConverterOptions converterOptions) {
        return notTransientConfig(converterOptions);
    }

    public interface DefaultValue {}

    /**
     * Singleton marker: the constructor is private and get() hands out the one instance, and since
     * equals is not overridden every use compares equal only because there is a single instance.
     */
    public static class CurrentDateTimeDefaultValue implements DefaultValue {

        private final static CurrentDateTimeDefaultValue instance = new CurrentDateTimeDefaultValue();

        private CurrentDateTimeDefaultValue() {
        }

        public static CurrentDateTimeDefaultValue get() {
            return instance;
        }

    }

    public static class NumericStringDefaultValue implements DefaultValue {
        private final String str;

        public NumericStringDefaultValue(String str) {
            // StringUtils.isNumeric accepts only digits, so "42" passes while "-1", "1.5", empty
            // and null fail, and Assert.isTrue then throws IllegalArgumentException.
            Assert.isTrue(StringUtils.isNumeric(str), "Numeric string expected.");
            this.str = str;
        }

        @Override
        public String toString() {
            // Returns the stored digits unchanged, for example "42" gives "42".
            return str;
        }
    }


}
