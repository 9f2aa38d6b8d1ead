package com.lordeTia.security.configuration;

/**
 * Holds the key used by the remember-me mechanism.
 */
public record RememberMeKey(String key) {
  /**
   * Returns the bare key, so the record can stand in for the key string.
   */
  @Override
  public String toString() {
    return key;
  }
}
