/*
 * Records a change of a column's has-display-value flag. It decides, from the old and new flags
 * and the optional reference field type, whether the change can be applied without dropping the
 * column.
 */
package com.lordeTia.service.synchronization.schemaUpdate.changeDescription;

import com.lordeTia.service.synchronization.schemaUpdate.ChangeDescription;
import com.lordeTia.service.synchronization.task.ReferenceFieldType;

public class HasDisplayValueChangeDescription implements ChangeDescription {

  private final boolean from;
  private final boolean to;

  private final boolean doableWithoutDropping;

  public HasDisplayValueChangeDescription(boolean from, boolean to) {
    this (from, to, null);
  }

  public HasDisplayValueChangeDescription(boolean from, boolean to, ReferenceFieldType referenceFieldType) {
    this.from = from;
    this.to = to;
    // Example: from=true and to=false with type SYS_IDS gives true here. The same flags with
    // DISPLAY_VALUES, or with the null type from the two-argument constructor, give false.
    boolean onlyDvColumnDropped = from && !to && referenceFieldType != null && referenceFieldType != ReferenceFieldType.DISPLAY_VALUES;
    doableWithoutDropping = from == to || onlyDvColumnDropped;
  }

  @Override
  public String getDescription() {
    return "Has display value: " + from + " => " + to;
  }

  @Override
  public boolean isDoableWithoutDropping() {
    return doableWithoutDropping;
  }

  public boolean isFrom() {
    return from;
  }

  public boolean isTo() {
    return to;
  }

  @Override
  public String toString() {
    return getDescription();
  }
}
