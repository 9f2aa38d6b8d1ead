package com.lordeTia.ws;

/**
 * Callback to notify when special points of the loading are reached.
 */
public class FindSncObjectCallback {

  /**
   * Every hook is a no-op, so subclasses override only the points they report on.
   */
  public void start() {
  }

  public void end(boolean servedFromCache) {
  }

  public void beforeLoadingTables(boolean servedFromCache) {
  }

  public void beforeLoadingColumns() {
  }

  public void setBeforeBatchingStarts() {
  }

  public void setBatch(int batchNumber, int from, int to) {
  }

  public void afterLoadingColumns() {
  }
}
