/*
 * Carries a single settings flag, useOfflineMode, which is false until set; toString prints only
 * that flag.
 */
package com.lordeTia.web.settings.form;

public class DataViewerForm {

  private boolean useOfflineMode;

  public boolean getUseOfflineMode() {
    return useOfflineMode;
  }

  public void setUseOfflineMode(boolean useOfflineMode) {
    this.useOfflineMode = useOfflineMode;
  }

  @Override
  public String toString() {
    return "DataViewerForm{" +
        "useOfflineMode=" + useOfflineMode +
        '}';
  }
}
