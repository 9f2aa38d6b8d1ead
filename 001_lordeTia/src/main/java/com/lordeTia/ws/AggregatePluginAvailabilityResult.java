/*
 * Maps a name to an availability result that carries a boolean, using
 * UNKNOWN_AND_DEFAULTS_TO_DISABLED for null or unknown names; isAvailable then reports false for
 * that default.
 */
package com.lordeTia.ws;

public enum AggregatePluginAvailabilityResult {

  ENABLED(true),
  DISABLED(false),
  /**
   * Only ENABLED reports true from isAvailable; both other constants report false.
   */
  UNKNOWN_AND_DEFAULTS_TO_DISABLED(false);

  private final boolean aggregatePluginAvailable;

  AggregatePluginAvailabilityResult(boolean aggregatePluginAvailable) {
    this.aggregatePluginAvailable = aggregatePluginAvailable;
  }

  public boolean isAvailable() {
    return aggregatePluginAvailable;
  }

  public static AggregatePluginAvailabilityResult getFromString(String enumName) {
    AggregatePluginAvailabilityResult result;
    if (enumName == null) {
      result = getDefault();
    } else {
      try {
        // valueOf needs the exact constant name, so "enabled" in lower case falls back to the
        // default.
        result = valueOf(enumName);
      } catch (Exception e) {
        result = getDefault();
      }
    }
    return result;
  }

  public static AggregatePluginAvailabilityResult getDefault() {
    return UNKNOWN_AND_DEFAULTS_TO_DISABLED;
  }
}
