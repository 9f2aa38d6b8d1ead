/*
 * Mutable state shared by every step of one chain run: input and total step count fixed at
 * construction, a step counter and a one-way halt flag.
 */
package com.lordeTia.service.synchronization.validation.chain.tester;

import com.lordeTia.service.synchronization.validation.chain.ChainContext;

public class TesterContext<T extends TesterInput>
    extends ChainContext {

  private final T input;
  private final int stepsCount;
  /**
   * Starts at 0, and each step increments it before acting.
   */
  private int currentStep = 0;
  private boolean haltExecution = false;

  public TesterContext(final T input, final int stepsCount) {
    this.input = input;
    this.stepsCount = stepsCount;
  }

  public T getInput() {
    return input;
  }

  public int getStepsCount() {
    return stepsCount;
  }

  public void incrementCurrentStep() {
    this.currentStep++;
  }

  public int getCurrentStep() {
    return currentStep;
  }

  public boolean isHaltExecution() {
    return haltExecution;
  }

  /**
   * Cannot be cleared; once set, no later step of this run executes.
   */
  public void haltExecution() {
    this.haltExecution = true;
  }

}
