/*
 * Records a column type change as two type names plus a flag saying whether it can be applied
 * without dropping. The flag is either given by the caller or derived from the two names.
 */
package com.lordeTia.service.synchronization.schemaUpdate.changeDescription;

import com.lordeTia.service.synchronization.schemaUpdate.ChangeDescription;

public class TypeChangeDescription implements ChangeDescription {

  private final String fromType, toType;

  private final boolean doableWithoutDropping;


  public TypeChangeDescription(String fromType, String toType) {
    // Example: "string" => "string" gives true and "string" => "integer" gives false. A null
    // fromType gives false even when toType is null as well.
    this(fromType, toType, fromType != null && fromType.equals(toType));
  }

  public TypeChangeDescription(String fromType, String toType, boolean doableWithoutDropping) {
    this.fromType = fromType;
    this.toType = toType;
    this.doableWithoutDropping = doableWithoutDropping;
  }

  @Override
  public String getDescription() {
    return "Type: " + fromType + " => " + toType;
  }

  public String getFromType() {
    return fromType;
  }

  public String getToType() {
    return toType;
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
