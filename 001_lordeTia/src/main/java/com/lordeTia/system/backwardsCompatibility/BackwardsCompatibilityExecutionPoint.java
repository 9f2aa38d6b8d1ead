package com.lordeTia.system.backwardsCompatibility;

/**
 * Execution points in app lifecycle where backwards compatibility can be executed.
 * If you need service to execute at specific point in lifecycle, add a point and call {@link BackwardsCompatibilityExecutor#run(BackwardsCompatibilityExecutionPoint)} at respective point.
 */
public enum BackwardsCompatibilityExecutionPoint {

    /**
     * After the application has started.
     */
    AFTER_START,

    /**
     * Before properties were loaded from database.
     */
    BEFORE_PROPERTIES_LOADED,

    /**
     * After properties were loaded from database.
     */
    AFTER_PROPERTIES_LOADED,

}
