/*
 * Records a column length change and treats it as applicable without dropping only when both
 * lengths are known and the new one is not smaller.
 */
package com.lordeTia.service.synchronization.schemaUpdate.changeDescription;

import com.lordeTia.service.synchronization.schemaUpdate.ChangeDescription;

public class LengthChangeDescription implements ChangeDescription {

  private final Integer from;
  private final Integer to;

  private final boolean doableWithoutDropping;

  public LengthChangeDescription(Integer from, Integer to) {
    this.from = from;
    this.to = to;

    // Example: 100 => 255 or 100 => 100 gives true, and 255 => 100 gives false. A null on either
    // side gives false before any unboxing can happen.
    doableWithoutDropping = to != null && from != null && to >= from;
  }

  @Override
  public String getDescription() {
    return "Length: " + from + " => " + to;
  }

  @Override
  public boolean isDoableWithoutDropping() {
    return doableWithoutDropping;
  }

  public Integer getFrom() {
    return from;
  }

  public Integer getTo() {
    return to;
  }

  @Override
  public String toString() {
    return getDescription();
  }
}
