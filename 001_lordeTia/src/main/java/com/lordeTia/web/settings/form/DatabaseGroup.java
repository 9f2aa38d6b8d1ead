package com.lordeTia.web.settings.form;

/**
 * Lists two database groupings, each carrying a message key for its label rather than display
 * text.
 */
public enum DatabaseGroup {
  RELATIONAL_DATABASE("application.database.group.relational_database"),
  CLOUD_STORAGE("application.database.group.cloud_storage");

  private final String labelKey;

  DatabaseGroup(String labelKey) {
    this.labelKey = labelKey;
  }

  public String getLabelKey() {
    return labelKey;
  }
}
