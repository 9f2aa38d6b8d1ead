package com.lordeTia.util;

import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.propertyeditors.CustomBooleanEditor;

/**
 * Utilities for handling sMirror properties.
 *
 */
public class PropertiesUtils {

  /**
   * Do not create instances of this class, must be only static.
   */
  private PropertiesUtils() {

  }

  /**
   * Check if there is value of property for key propertyKey in config and that is interpreted as Boolean true. This utility
   * handles values like yes = true.
   * 
   * @param properties to read property for propertyKey
   * @param propertyKey key of property
   * @return true if there is value of property for propertyKey in properties and it is enabled
   */
  public static boolean isPropertyEnabled(Properties properties, String propertyKey) {
    boolean isEnabled = false;
    String property = properties.getProperty(propertyKey);
    if (property != null) {
      // Passing true lets empty text map to null instead of failing; "yes", "on" and "1" map to
      // true, and unrecognised text throws IllegalArgumentException.
      CustomBooleanEditor booleanEditor = new CustomBooleanEditor(true);
      booleanEditor.setAsText(property);
      // empty value is converted to null
      isEnabled = Boolean.TRUE.equals(booleanEditor.getValue());
    }
    return isEnabled;
  }
  
  public static void setPropertyOrEmptyString(Properties properties, String propertyKey, String value) {
    // Properties rejects null values, so both null and "" are stored as an empty string.
    if (StringUtils.isEmpty(value)) {
      properties.setProperty(propertyKey, "");
    } else {
      properties.setProperty(propertyKey, value);
    }
  }
  
  public static Integer getIntegerOrNull(Properties properties, String propertyName) {
    String value = properties.getProperty(propertyName);
    if (StringUtils.isNotEmpty(value)) {
      // The value is not trimmed, so " 5" or "abc" throws NumberFormatException.
      return Integer.valueOf(value);
    }
    return null;
  }
}
