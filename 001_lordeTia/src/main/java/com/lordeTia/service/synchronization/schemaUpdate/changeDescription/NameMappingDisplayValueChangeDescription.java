/*
 * Records a change of the mapped name of a display value column and always reports it as
 * applicable without dropping. Only its summary text sets it apart from the plain name mapping
 * description.
 */
package com.lordeTia.service.synchronization.schemaUpdate.changeDescription;

import com.lordeTia.service.synchronization.schemaUpdate.ChangeDescription;

public class NameMappingDisplayValueChangeDescription implements ChangeDescription {

  private final String from;
  private final String to;

  private final boolean doableWithoutDropping;

  public NameMappingDisplayValueChangeDescription(String from, String to) {
    this.from = from;
    this.to = to;

    // Constant true, whatever from and to strings are given.
    doableWithoutDropping = true;
  }

  public String getFrom() {
    return from;
  }

  public String getTo() {
    return to;
  }

  @Override
  public String getDescription() {
    return "Name mapping (display value column): " + from + " => " + to;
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
