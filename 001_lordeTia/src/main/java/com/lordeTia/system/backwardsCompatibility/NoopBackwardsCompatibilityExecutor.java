/*
 * Implements both run overloads of BackwardsCompatibilityExecutor as empty methods, so calling
 * either one does nothing.
 */
package com.lordeTia.system.backwardsCompatibility;

public class NoopBackwardsCompatibilityExecutor implements BackwardsCompatibilityExecutor {

    @Override
    public void run(String beanName, BackwardsCompatibilityExecutionPoint executionPoint) {
        // noop
    }

    @Override
    public void run(BackwardsCompatibilityExecutionPoint executionPoint) {
        // noop
    }
}
