/*
 * Runs the configuration checks as one fixed chain of injected steps. setUpChain links the steps
 * once after injection, starting from input validation. test then builds a fresh context sized by
 * the chain length and starts the first step inside the replica callback for the given sync id.
 * Each step passes the same context on, so results that earlier steps store in it are visible to
 * later ones.
 */
package com.lordeTia.service.synchronization.validation.configuration;

import com.lordeTia.service.synchronization.validation.chain.Command;
import com.lordeTia.ws_impl.ReadReplicaCallback;

import jakarta.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class ConfigurationTesterImpl
    implements ConfigurationTester
{

  @Autowired
  @Qualifier("stepWsAccess")
  private Command<ConfigurationTestContext> stepWsAccess;
  @Autowired
  @Qualifier("stepReplicationColumns")
  private Command<ConfigurationTestContext> stepReplicationColumns;
  @Autowired
  @Qualifier("stepValidateIndexes")
  private Command<ConfigurationTestContext> stepValidateIndexes;
  @Autowired
  @Qualifier("stepCountRecords")
  private Command<ConfigurationTestContext> stepCountRecords;
  @Autowired
  @Qualifier("stepAuditDeleted")
  private Command<ConfigurationTestContext> stepAuditDeleted;
  @Autowired
  @Qualifier("stepTableSizeLimit")
  private Command<ConfigurationTestContext> stepTableSizeLimit;
  @Autowired
  @Qualifier("stepTableSizeLimitForDiffDeletingStrategy")
  private Command<ConfigurationTestContext> stepTableSizeLimitForDiffDeletingStrategy;
  @Autowired
  @Qualifier("stepInputValidation")
  private Command<ConfigurationTestContext> stepInputValidation;
  @Autowired
  @Qualifier("stepBackupWithAuditAndEncodedQuery")
  private Command<ConfigurationTestContext> stepBackupWithAuditAndEncodedQuery;
  @Autowired
  @Qualifier("stepArchivedRecords")
  private Command<ConfigurationTestContext> stepArchivedRecords;
  @Autowired
  @Qualifier("stepAuditDeletedIndexes")
  private Command<ConfigurationTestContext> stepAuditDeletedIndexes;
  @Autowired
  private Command<ConfigurationTestContext> stepRotation;
  /**
   * Set only by setUpChain, and test depends on it having run.
   */
  private Command<ConfigurationTestContext> firstStep;

  @Autowired
  private ReadReplicaCallback readReplicaCallback;

  /**
   * getCommandsCount walks the linked steps, which gives 12 for the chain below; that total sizes
   * the event and the progress count, while each run gets its own context.
   */
  @Override
  public void test(final ConfigurationInfo configurationInfo) {
    // execute all actions from chain, and run them against replica
    readReplicaCallback.runWithSynchronization(configurationInfo.getSyncId(),
        () -> firstStep.execute(new ConfigurationTestContext(configurationInfo, firstStep.getCommandsCount())));
  }

  @PostConstruct
  public void setUpChain() {
    firstStep = stepInputValidation;
    // Each nextCommand returns its argument, so these calls link every step to the following one;
    // the order here is the execution order and determines the reported step numbers.
    firstStep
        .nextCommand(stepWsAccess)
        .nextCommand(stepReplicationColumns)
        .nextCommand(stepAuditDeleted)
        .nextCommand(stepAuditDeletedIndexes)
        .nextCommand(stepRotation)
        .nextCommand(stepBackupWithAuditAndEncodedQuery)
        .nextCommand(stepCountRecords)
        .nextCommand(stepTableSizeLimitForDiffDeletingStrategy)
        .nextCommand(stepValidateIndexes)
        .nextCommand(stepArchivedRecords)
        .nextCommand(stepTableSizeLimit);
  }
}
