/*
 * Runs a fixed chain of checks on a PerformanceInfo and records their findings. All seven injected
 * commands share one PerformanceTesterContext. The chain is wired once in setUpChain after
 * injection, so test must not run before then. The order matters: inputValidatingCommand comes
 * first because it halts the context on invalid input. nodeCountValidatingCommand must come before
 * nodeCountLicenseValidatingCommand, because the license step reads the discovered node count that
 * the discovery step stores.
 */
package com.lordeTia.service.synchronization.validation.performance;

import com.lordeTia.service.synchronization.validation.chain.Command;

import jakarta.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class PerformanceSettingsTesterImpl implements PerformanceSettingsTester {

  @Autowired
  @Qualifier("inputValidatingCommand")
  private Command<PerformanceTesterContext> inputValidatingCommand;

  @Autowired
  @Qualifier("httpConnectionCountTestingCommand")
  private Command<PerformanceTesterContext> httpConnectionCountTestingCommand;

  @Autowired
  @Qualifier("batchSizesTestingCommand")
  private Command<PerformanceTesterContext> batchSizesTestingCommand;

  @Autowired
  @Qualifier("mirrorDbMaxPoolSizeTestingCommand")
  private Command<PerformanceTesterContext> mirrorDbMaxPoolSizeTestingCommand;

  @Autowired
  @Qualifier("nodeCountValidatingCommand")
  private Command<PerformanceTesterContext> nodeCountValidatingCommand;

  @Autowired
  @Qualifier("nodeCountLicenseValidatingCommand")
  private Command<PerformanceTesterContext> nodeCountLicenseValidatingCommand;

  @Autowired
  @Qualifier("sessionsPerNodeValidatingCommand")
  private Command<PerformanceTesterContext> sessionsPerNodeValidatingCommand;

  private Command<PerformanceTesterContext> firstStep;

  @Override
  public void test(PerformanceInfo info) {
    // A fresh context is built on each call, with the chain's command count as its step count, so
    // no state carries over between runs.
    firstStep.execute(new PerformanceTesterContext(info, firstStep.getCommandsCount()));
  }

  @PostConstruct
  public void setUpChain() {
    firstStep = inputValidatingCommand;
    // Each nextCommand call appends the following step, so the order of these calls is the order
    // in which the steps run.
    firstStep
        .nextCommand(httpConnectionCountTestingCommand)
        .nextCommand(nodeCountValidatingCommand)
        .nextCommand(sessionsPerNodeValidatingCommand)
        .nextCommand(nodeCountLicenseValidatingCommand)
        .nextCommand(batchSizesTestingCommand)
        .nextCommand(mirrorDbMaxPoolSizeTestingCommand);
  }
}
