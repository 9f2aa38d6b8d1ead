/*
 * A three-way choice of SYSTEM, ENABLED or DISABLED that converts to and from Option by constant
 * name. Each constant gets a resource-bundle key, such as application.web.syncOptionEnum.ENABLED.
 */
package com.lordeTia.web.settings.form;

import com.lordeTia.dao.filter.LocalizedEnum;
import com.lordeTia.domain.synchronization.Option;

public enum SyncOptionEnum implements LocalizedEnum {
    SYSTEM,
    ENABLED,
    DISABLED;
    private final static String KEY_PREFIX = "application.web.syncOptionEnum.";

    /**
     * A mutable field on an enum constant, so a display value set here is shared by every user of
     * that constant.
     */
    private String displayValue;

    private static SyncOptionEnum nullSafe(SyncOptionEnum propertyEnum) {
        SyncOptionEnum nullSafePropertyEnum = propertyEnum;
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

    public static Option toOption(SyncOptionEnum optionEnum) {
        // Looks up Option by this constant's name, so each name here needs a matching Option
        // constant; null throws NullPointerException.
        return Option.valueOf(optionEnum.toString());
    }

    public static Option toOptionUseSystemIfEmpty(SyncOptionEnum optionEnum) {
        // Null maps to Option.SYSTEM instead of failing.
        if (optionEnum==null) {
            return Option.SYSTEM;
        }

        return Option.valueOf(optionEnum.toString());
    }

    public static SyncOptionEnum fromOption(Option optionEnum) {

        // A reverse lookup by name; an Option constant with no SyncOptionEnum of the same name
        // makes valueOf throw IllegalArgumentException.
        return SyncOptionEnum.valueOf(optionEnum.toString());
    }
}
