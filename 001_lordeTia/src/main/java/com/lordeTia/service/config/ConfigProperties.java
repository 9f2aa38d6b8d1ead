/*
 * Adds typed accessors and change-aware setters to java.util.Properties, storing booleans and
 * integers as their string forms. The IfChanged setters compare against the same key in another
 * ConfigProperties and write only on a difference. An instance filled this way therefore collects
 * just the entries that changed from oldProperties.
 */
package com.lordeTia.service.config;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.springframework.util.ObjectUtils;

/**
 * Class to wrap Properties to provide convenience methods.
 */
public class ConfigProperties extends Properties {

    public void setPropertyIfChanged(String key, String value, ConfigProperties oldProperties) {
        // nullSafeEquals treats a null value and an absent old key as equal, so no entry is
        // written in that case.
        if (!ObjectUtils.nullSafeEquals(value, oldProperties.getProperty(key))) {
            super.setProperty(key, value);
        }
    }

    public void setPropertyIfChanged(String key, Object value, ConfigProperties oldProperties) {
        if (!ObjectUtils.nullSafeEquals(value, oldProperties.getProperty(key))) {
            // A null value that differs from the old one is stored as an empty string.
            super.setProperty(key, getNonNullValueToSet(value));
        }
    }

    public boolean getBooleanProperty(String key) {
        return Boolean.parseBoolean(getProperty(key));
    }
    public void setBooleanProperty(String key, boolean value) {
        setProperty(key, Boolean.toString(value));
    }

    public void setBooleanPropertyIfChanged(String key, boolean value, ConfigProperties oldProperties) {
        if (isChanged(key, value, oldProperties)) {
            super.setProperty(key, Boolean.toString(value));
        }
    }

    public boolean isChanged(String key, boolean value, ConfigProperties oldProperties) {
        // An absent old key reads as false, so setting false on it counts as unchanged.
        return oldProperties.getBooleanProperty(key) != value;
    }

    public int getIntegerProperty(String key) {
        // A missing key or non-numeric text throws NumberFormatException.
        return Integer.parseInt(getProperty(key));
    }
    public int getIntProperty(String key) {
        return getIntegerProperty(key);
    }
    public void setIntegerProperty(String key, int value) {
        setProperty(key, Integer.toString(value));
    }

    public void setIntegerPropertyIfChanged(String key, int value, ConfigProperties oldProperties) {
        // The old key must exist and hold an integer, or parseInt throws before any write.
        if (oldProperties.getIntegerProperty(key) != value) {
            super.setProperty(key, Integer.toString(value));
        }
    }

    public void setNonNullString(String key, String value) {
        super.put(key, getNonNullValueToSet(value));
    }

    public void setNonNullObjectAsString(String key, Object value, String defaultValue) {
        String valueToSet = null;
        if (value != null) {
            valueToSet = value.toString();
        }
        if (valueToSet == null) {
            // The default applies only when value is null; Properties rejects a null default with
            // NullPointerException.
            valueToSet = defaultValue;
        }
        super.put(key, valueToSet);
    }

    private String getNonNullValueToSet(Object value) {
        String valueToSet;
        if (value == null) {
            valueToSet = "";
        } else {
            valueToSet = value.toString();
        }
        return valueToSet;
    }

    public void addAll(Properties properties) {
        // stringPropertyNames also includes keys from the source's defaults and skips entries that
        // are not Strings.
        for (String name : properties.stringPropertyNames()) {
            setProperty(name, properties.getProperty(name));
        }
    }

    public List<String> getKeys() {
        Set<Object> keySet = keySet();
        List<String> keys = new ArrayList<>(keySet.size());
        for (Object key : keySet) {
            // Any non-String key added through put makes this cast throw ClassCastException.
            keys.add((String) key);
        }
        return keys;
    }
}
