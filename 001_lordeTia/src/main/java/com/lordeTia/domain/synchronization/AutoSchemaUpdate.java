/*
 * Three-state auto schema update setting, localised through LocalizedEnum. The resource key is a
 * fixed prefix plus the constant name, and a display value can be stored on each constant.
 * fromString parses user text, including yes and no.
 */
package com.lordeTia.domain.synchronization;

import com.lordeTia.dao.filter.LocalizedEnum;

import jakarta.annotation.Nullable;

public enum AutoSchemaUpdate implements LocalizedEnum {
    ENABLED,
    ENABLED_WITHOUT_TRUNCATION,
    DISABLED;

    /**
     * For example, the key for DISABLED is application.domain.sync.autoSchemaUpdate.DISABLED.
     */
    private static final String KEY_PREFIX = "application.domain.sync.autoSchemaUpdate.";
    /**
     * This is mutable state on an enum constant, so one value is shared by every user of that
     * constant in the JVM.
     */
    private String displayValue;

    public String getName() {
        return this.name();
    }

    @SuppressWarnings("unused")
    public static AutoSchemaUpdate getDefault() {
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
    public static AutoSchemaUpdate fromString(String name) {
        if (name == null) return null;
        try {
            // Uppercasing lets "enabled_without_truncation" match ENABLED_WITHOUT_TRUNCATION. When
            // no constant matches, yes and no in any case map to ENABLED and DISABLED, and
            // anything else is rethrown with the original message.
            return valueOf(name.toUpperCase());
        } catch (IllegalArgumentException e) {
            if ("yes".equalsIgnoreCase(name)) {
                return ENABLED;
            } else if ("no".equalsIgnoreCase(name)) {
                return DISABLED;
            } else {
                throw new IllegalArgumentException(e.getMessage(), e);
            }
        }
    }

    /**
     * Null returns false.
     */
    public static boolean isEnabledWithOrWithoutTruncation(AutoSchemaUpdate autoSchemaUpdate) {
        return autoSchemaUpdate == ENABLED || autoSchemaUpdate == ENABLED_WITHOUT_TRUNCATION;
    }

    /**
     * sync must not be null.
     */
    public static boolean advancedConfigurationAvailable(SynchronizationEntity sync) {
        return !sync.isArchiveWorkflow() && !sync.isAnyAttachmentType();
    }
}
