/*
 * Records a mirror database column type change that cannot be applied in place. Both type names
 * only feed the summary text, which itself says the column must be dropped.
 */
package com.lordeTia.service.synchronization.schemaUpdate.changeDescription;

import com.lordeTia.service.synchronization.schemaUpdate.ChangeDescription;

public class NotDoableWithoutDroppingMirrorDbChangeDescription implements ChangeDescription {

  private final String mirrorDbFromType;
  private final String mirrorDbToType;

  private final boolean doableWithoutDropping;

  public NotDoableWithoutDroppingMirrorDbChangeDescription(String mirrorDbFromType, String mirrorDbToType) {
    this.mirrorDbFromType = mirrorDbFromType;
    this.mirrorDbToType = mirrorDbToType;
    // Always false, matching the message in getDescription. The two type strings play no part in
    // this decision.
    doableWithoutDropping = false;
  }

  @Override
  public String getDescription() {
    return "Mirror DB column type change from " + mirrorDbFromType + " to " + mirrorDbToType + ". Not possible to perform without dropping the column.";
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
