/*
 * Names the two kinds of data-viewer lists, tables and attachments. Each kind pairs the token used
 * in URLs with a label for display.
 */
package com.lordeTia.web.dataViewer.dto;

public enum DataViewerListType {
  TABLE("table", "Tables"),
  ATTACHMENT("attachment", "Attachments");

  private final String urlParam;
  private final String displayName;

  DataViewerListType(String urlParam, String displayName) {
    this.urlParam = urlParam;
    this.displayName = displayName;
  }

  public String getUrlParam() {
    return urlParam;
  }

  public String getDisplayName() {
    return displayName;
  }

  public boolean isTable() {
    return this == TABLE;
  }

  public boolean isAttachment() {
    return this == ATTACHMENT;
  }

  /**
   * Matching ignores case, so "TABLE" and "table" both give TABLE. An unknown or null token
   * matches no constant and throws IllegalArgumentException.
   */
  public static DataViewerListType fromUrlParam(String urlParam) {
    for (DataViewerListType type : values()) {
      if (type.urlParam.equalsIgnoreCase(urlParam)) {
        return type;
      }
    }
    throw new IllegalArgumentException("Unknown dataViewerType: " + urlParam);
  }
}
