/*
 * Enumerates the two states of a synchronization, each carrying a resource-bundle key and the
 * boolean it stands for; the display text is filled in later through setDisplayValue.
 */
package com.lordeTia.dao.filter;

/**
 * Values of the "enabled" filter condition: a synchronization is either enabled or disabled.
 */
public enum SynchronizationState implements LocalizedEnum {
    ENABLED("application.settings.generalSettings.enabledDisabledEnum.enabled", true),
    DISABLED("application.settings.generalSettings.enabledDisabledEnum.disabled", false);

    private final String rbKey;
    private final boolean value;
    /**
     * Enum constants are single shared instances, so this text is shared by every user of the
     * constant; it stays null until set.
     */
    private String displayValue;

    SynchronizationState(String rbKey, boolean value) {
        this.rbKey = rbKey;
        this.value = value;
    }

    public boolean getValue() {
        return value;
    }

    @Override
    public String getRbKey() {
        return rbKey;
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
        return name();
    }
}
