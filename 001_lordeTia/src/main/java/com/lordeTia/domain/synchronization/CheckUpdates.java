/*
 * Three-state update-check setting that uses the same localisation scheme, with its keys under
 * application.domain.sync.checkUpdates.
 */
package com.lordeTia.domain.synchronization;

import com.lordeTia.dao.filter.LocalizedEnum;

import jakarta.annotation.Nullable;

public enum CheckUpdates implements LocalizedEnum {
    SYSTEM,
    ENABLED,
    DISABLED;

    private static final String KEY_PREFIX = "application.domain.sync.checkUpdates.";
    private String displayValue;

    public String getName() {
        return this.name();
    }

    @SuppressWarnings("unused")
    public static CheckUpdates getDefault() {
        // The default is ENABLED, not SYSTEM.
        return ENABLED;
    }

    @Override
    public String getRbKey() {
        return KEY_PREFIX + name();
    }

    @Override
    public String getDisplayValue() {
        return displayValue;
    }

    @Override
    public void setDisplayValue(String displayValue) {
        this.displayValue = displayValue;
    }

    @Override
    public String getEnumName() {
        return this.name();
    }

    @Nullable
    public static CheckUpdates valueOfCaseIgnoring(String name) {
        if (name == null) return null;
        // Null returns null. Unlike AutoSchemaUpdate.fromString there are no yes or no aliases, so
        // an unknown name throws IllegalArgumentException.
        return valueOf(name.toUpperCase());
    }
}
