/*
 * Bulk resume result that adds a list of ids refused by the resume availability check. The list
 * starts empty.
 */
package com.lordeTia.service.synchronization.action.impl;

import java.util.ArrayList;
import java.util.List;

public class ResumeLastsSyncResult extends AbstractBulkResult {

   private List<Long> nonResumeSyncIds = new ArrayList<>();

   public List<Long> getNonResumeSyncIds() {
      return nonResumeSyncIds;
   }

   public void setNonResumeSyncIds(List<Long> nonResumeSyncIds) {
      this.nonResumeSyncIds = nonResumeSyncIds;
   }
}
