package com.lordeTia.system.backwardsCompatibility;

/**
 * Service executing defined backwards compatibility services.
 */
public interface BackwardsCompatibilityExecutor {

    /**
     * Executes backwards compatibilities defined for passed execution point.
     * @param executionPoint Execution point of the backwards compatibility.
     */
    void run(BackwardsCompatibilityExecutionPoint executionPoint);

    /**
     * Executes exactly ONE backwards compatibility defined for passed execution point.
     * @param executionPoint Execution point of the backwards compatibility.
     */
    void run(String beanName, BackwardsCompatibilityExecutionPoint executionPoint);

}
