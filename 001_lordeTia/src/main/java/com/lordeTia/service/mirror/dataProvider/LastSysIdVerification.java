/*
 * Checks that a cursor of last sys_ids has one entry per sys_id column. On a mismatch it logs both
 * values to the task log, and then Assert.isTrue throws IllegalArgumentException.
 */
package com.lordeTia.service.mirror.dataProvider;

import com.lordeTia.service.logging.TaskLogger;
import com.lordeTia.service.mirror.SysColumnsList;
import com.lordeTia.service.mirror.tasks.LastSysIds;

import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

@Component
public class LastSysIdVerification {

  private final TaskLogger taskLogger;

  public LastSysIdVerification(TaskLogger taskLogger) {
    this.taskLogger = taskLogger;
  }

  public void assertSameSize(LastSysIds lastSysIds, SysColumnsList sysColumnsList) {

    // Logging comes first because the assertion message does not include the values.
    if (lastSysIds.size() != sysColumnsList.size()) {
      taskLogger.log("SysColumnsList: {}", sysColumnsList, getClass());
      taskLogger.log("LastSysIds: {}", lastSysIds, getClass());
    }

    Assert.isTrue(
        lastSysIds.size() == sysColumnsList.size(),
        "LastSysIds and sysColumns must contain the same number of records.");
  }
}
