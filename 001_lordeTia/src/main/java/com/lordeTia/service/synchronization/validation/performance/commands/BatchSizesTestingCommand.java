/*
 * Warns about batch size orderings; it never halts the chain and adds no message when the sizes
 * are ordered as expected.
 */
package com.lordeTia.service.synchronization.validation.performance.commands;

import com.lordeTia.service.synchronization.validation.performance.PerformanceInfo;
import com.lordeTia.service.synchronization.validation.performance.PerformanceTesterContext;

import org.springframework.stereotype.Component;

@Component
public class BatchSizesTestingCommand extends AbstractPerformanceCommand {

  @Override
  protected void test(PerformanceInfo testerInput, PerformanceTesterContext context) {
    // Equal sizes also warn; for example, keys 100 and records 100 give a warning.
    if (testerInput.getKeysBatchSize() <= testerInput.getRecordsBatchSize()) {
      addWarningMessage("Key Batch Size should be greater than Records Batch Size.");
    }

    // At most one warning is added, however many mirror DBs have a larger DB batch size; an empty
    // list adds none.
    testerInput.getMirrorDbPerformanceInfoList().stream()
        .filter(performanceInfo -> testerInput.getRecordsBatchSize() < performanceInfo.getDbBatchSize())
        .findAny()
        .ifPresent(performanceInfo -> addWarningMessage("Records Batch Size should be greater than DB Batch Size."));

  }

  @Override
  protected String getStepName() {
    return "batchSizesTestingCommand";
  }
}
