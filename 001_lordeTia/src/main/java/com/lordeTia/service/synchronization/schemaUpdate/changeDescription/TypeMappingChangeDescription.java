/*
 * Records a change of a column's type mapping from one string to another, and always reports it as
 * applicable without dropping the column.
 */
package com.lordeTia.service.synchronization.schemaUpdate.changeDescription;

import com.lordeTia.service.synchronization.schemaUpdate.ChangeDescription;

public class TypeMappingChangeDescription implements ChangeDescription {

  private final String from;
  private final String to;

  private final boolean doableWithoutDropping;

  public TypeMappingChangeDescription(String from, String to) {
    this.from = from;
    this.to = to;

    // Set unconditionally, so the from and to values never affect this result.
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
    return "Type mapping: " + from + " => " + to;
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
