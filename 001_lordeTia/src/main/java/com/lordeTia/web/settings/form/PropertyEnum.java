/*
 * A three-way choice of SYSTEM, YES or NO that converts to and from CheckUpdates, converts to
 * Option, and gives each constant a resource-bundle key. The conversions into domain types treat
 * null as SYSTEM.
 */
package com.lordeTia.web.settings.form;

import com.lordeTia.dao.filter.LocalizedEnum;
import com.lordeTia.domain.synchronization.CheckUpdates;
import com.lordeTia.domain.synchronization.Option;

public enum PropertyEnum implements LocalizedEnum {
    SYSTEM,
    YES,
    NO;
    private final static String KEY_PREFIX = "application.web.propertyEnum.";

    /**
     * A mutable field on an enum constant, so a value set here is shared by every user of that
     * constant in the JVM.
     */
    private String displayValue;

    /**
     * Maps ENABLED to YES and DISABLED to NO, and any other constant to SYSTEM. There is no null
     * guard here, so a null argument throws NullPointerException at the switch.
     */
    public static PropertyEnum fromCheckUpdates(CheckUpdates checkUpdates) {
        final PropertyEnum pe;
        switch (checkUpdates) {
            case ENABLED -> pe = YES;
            case DISABLED -> pe = NO;
            default -> pe = SYSTEM;
        }

        return pe;
    }

    public static CheckUpdates toCheckUpdates(PropertyEnum propertyEnum) {
        final CheckUpdates checkUpdates;
        switch (nullSafe(propertyEnum)) {
            case YES -> checkUpdates = CheckUpdates.ENABLED;
            case NO -> checkUpdates = CheckUpdates.DISABLED;
            default -> checkUpdates = CheckUpdates.SYSTEM;
        }

        return checkUpdates;
    }

    /**
     * Uses the same mapping as toCheckUpdates, but produces Option.
     */
    public static Option toOption(PropertyEnum propertyEnum) {
        final Option option;
        switch (nullSafe(propertyEnum)) {
            case YES -> option = Option.ENABLED;
            case NO -> option = Option.DISABLED;
            default -> option = Option.SYSTEM;
        }

        return option;
    }

    /**
     * The to-conversions use this so a null choice counts as SYSTEM instead of failing in the
     * switch.
     */
    private static PropertyEnum nullSafe(PropertyEnum propertyEnum) {
        PropertyEnum nullSafePropertyEnum = propertyEnum;
        if (propertyEnum == null) {
            nullSafePropertyEnum = SYSTEM;
        }
        return nullSafePropertyEnum;
    }

    public String getName() {
        return name();
    }

    @Override
    public String getRbKey() {
        // For example, YES gives application.web.propertyEnum.YES.
        return KEY_PREFIX + name();
    }

    public String getDisplayValue() {
        return displayValue;
    }

    public void setDisplayValue(String displayValue) {
        this.displayValue = displayValue;
    }

    public String getEnumName() {
        return name();
    }
}
