/*
 * Maps a boolean setting to one of two constants. Each constant holds a message key for display, a
 * lowercase text and the boolean it stands for.
 */
package com.lordeTia.web.settings.form;

import com.lordeTia.service.LordeTiaException;

public enum EnabledDisabledEnum {
  ENABLED( "application.settings.generalSettings.enabledDisabledEnum.enabled", "enabled", true),
  DISABLED("application.settings.generalSettings.enabledDisabledEnum.disabled", "disabled", false);

  private final String label;
  private final boolean value;
  private final String text;

  EnabledDisabledEnum(String label, String text, boolean value) {
    this.label = label;
    this.text = text;
    this.value = value;
  }
  /**
   * Scans the constants for the one whose value equals the argument. ENABLED holds true and
   * DISABLED holds false, so either boolean finds a match; the LordeTiaException is reached only
   * when no constant carries the value.
   */
  public static EnabledDisabledEnum fromBoolean(boolean value) {
    for (EnabledDisabledEnum enabledDisabledEnum : EnabledDisabledEnum.values()) {
      if (enabledDisabledEnum.value == value)
        return enabledDisabledEnum;
    }
    throw new LordeTiaException("Could not find EnabledDisabledEnum for boolean value '" + value + "'.");
  }

  public String getName() {
    return name();
  }

  public String getLabel() {
    return label;
  }

  /**
   * Returns the same message key as getLabel.
   */
  public String getKey() {
    return label;
  }

  public boolean getValue() {
    return value;
  }

  public String asText() {
    return text;
  }
}
