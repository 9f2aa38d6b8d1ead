/*
 * Maps a name to one of three availability settings, using SMART when the name is null or matches
 * no constant.
 */
package com.lordeTia.ws;

public enum AggregatePluginAvailability {
  SMART, ALWAYS_ON, ALWAYS_OFF;

  public static AggregatePluginAvailability getFromString(String enumName) {
    AggregatePluginAvailability result;
    if (enumName == null) {
      result = SMART;
    } else {
      try {
        result = valueOf(enumName);
      } catch (Exception e) {
        result = SMART;
      }
    }
    return result;
  }


}
