/*
 * Holds three mutable outcome flags for a mirror job, all false at start: failed, has a warning,
 * and skip all remaining tasks. hasWarning and isHasWarning read the same field.
 */
package com.lordeTia.service.mirror;

public class MirrorJobStatus {
  private boolean failed = false;
  private boolean hasWarning = false;
  private boolean skipAllTasks = false;

  public boolean isFailed() {
    return failed;
  }

  public void setFailed(boolean failed) {
    this.failed = failed;
  }

  public boolean hasWarning() {
    return hasWarning;
  }

  public void setHasWarning(boolean hasWarning) {
    this.hasWarning = hasWarning;
  }

  public boolean isHasWarning() {
    return hasWarning;
  }

  public boolean skipAllTasks() {
    return skipAllTasks;
  }

  public void setSkipAllTasks(boolean skipAllTasks) {
    this.skipAllTasks = skipAllTasks;
  }
}
