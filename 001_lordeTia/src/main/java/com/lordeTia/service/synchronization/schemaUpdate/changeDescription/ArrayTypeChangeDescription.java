/*
 * Records a change of a column's array flag from one boolean value to another, gives a readable
 * summary, and always reports that the change needs the column to be dropped.
 */
package com.lordeTia.service.synchronization.schemaUpdate.changeDescription;

import com.lordeTia.service.synchronization.schemaUpdate.ChangeDescription;

public class ArrayTypeChangeDescription implements ChangeDescription {

  private final boolean from;
  private final boolean to;

  private final boolean doableWithoutDropping;

  public ArrayTypeChangeDescription(boolean from, boolean to) {
    this.from = from;
    this.to = to;
    // Fixed to false whatever the flags are, so even an unchanged flag reports that dropping is
    // needed.
    doableWithoutDropping = false;
  }

  public boolean isFrom() {
    return from;
  }

  public boolean isTo() {
    return to;
  }

  @Override
  public String getDescription() {
    return "Is array flag value: " + from + " => " + to;
  }

  @Override
  public boolean isDoableWithoutDropping() {
    return doableWithoutDropping;
  }

  @Override
  public String toString() {
    return getDescription();
  }
}
