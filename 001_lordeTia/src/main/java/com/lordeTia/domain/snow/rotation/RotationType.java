/*
 * Two rotation kinds exposed for localization through LocalizedEnum: the bundle key is the fixed
 * prefix plus the constant name, e.g. ROTATE gives application.domain.snow.rotation.ROTATE, and
 * each constant keeps one mutable display value shared by all callers.
 */
package com.lordeTia.domain.snow.rotation;

import com.lordeTia.dao.filter.LocalizedEnum;

public enum RotationType implements LocalizedEnum {

    ROTATE, EXTEND;

    private static final String KEY_PREFIX = "application.domain.snow.rotation.";
    private String displayValue;

    public String getName() {
        return this.name();
    }

    @Override
    public String getRbKey() {
        return KEY_PREFIX + this.name();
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
}
