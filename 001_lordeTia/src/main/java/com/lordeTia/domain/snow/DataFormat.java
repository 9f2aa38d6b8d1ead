/*
 * Lists the output formats a synchronization can write, each with a resource-bundle key and the
 * storage kinds it touches. A camel-case code is derived from the constant name at class load. The
 * mutable display value is filled in from outside through LocalizedEnum, and usesDatabase and
 * usesFilesystem test the storage set.
 */
package com.lordeTia.domain.snow;

import com.google.common.collect.ImmutableSet;
import com.lordeTia.dao.filter.LocalizedEnum;
import com.lordeTia.util.StringUtilsExtension;

public enum DataFormat implements LocalizedEnum {
    DATABASE_TABLE("application.createSynchronizationForm.dataFormat.databaseTable", Type.ONLY_DB),
    CSV_FILES("application.createSynchronizationForm.dataFormat.csvFiles", Type.ONLY_FS),
    PARQUET_FILES("application.createSynchronizationForm.dataFormat.parquetFiles", Type.ONLY_FS),
    FILES("application.createSynchronizationForm.dataFormat.files", Type.BOTH),
    FILES_PACKAGE("application.createSynchronizationForm.dataFormat.filesPackage", Type.ONLY_FS),
    CSV_FILES_PACKAGE("application.createSynchronizationForm.dataFormat.csvFilesPackage", Type.ONLY_FS),
    XML_FILES_PACKAGE("application.createSynchronizationForm.dataFormat.xmlFilesPackage", Type.ONLY_FS);

    private final String key;
    private final String code;
    /**
     * Not final: each constant exists once per JVM, so a value set here is seen by every caller
     * until it is set again.
     */
    private String displayValue;

    private final ImmutableSet<DataFormat.Type> types;

    public enum Type {
        DATABASE, FILESYSTEM;

        /**
         * These shared immutable sets are passed to the constructors; FILES alone uses BOTH, so
         * both of its uses methods return true.
         */
        public static final ImmutableSet<DataFormat.Type> ONLY_DB = ImmutableSet.of(DATABASE);
        public static final ImmutableSet<DataFormat.Type> ONLY_FS = ImmutableSet.of(FILESYSTEM);
        public static final ImmutableSet<DataFormat.Type> BOTH = ImmutableSet.of(DATABASE, FILESYSTEM);
    }

    DataFormat(final String key, ImmutableSet<DataFormat.Type> types) {
        this.key = key;
        // The code is computed once from name() by the helper, so renaming a constant changes its
        // code.
        this.code = StringUtilsExtension.constantNameToCamelCase(name());
        this.types = types;
    }

    public String getKey() {
        return key;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name();
    }

    /**
     * Returns the same key as getKey, which serves as the lookup key for localization.
     */
    @Override
    public String getRbKey() {
        return key;
    }

    @Override
    public void setDisplayValue(String displayValue) {
        this.displayValue = displayValue;
    }

    @Override
    public String getDisplayValue() {
        return displayValue;
    }

    @Override
    public String getEnumName() {
        return name();
    }

    public boolean usesDatabase() {
        return this.types.contains(Type.DATABASE);
    }

    public boolean usesFilesystem() {
        return this.types.contains(Type.FILESYSTEM);
    }
}
