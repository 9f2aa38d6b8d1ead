package com.lordeTia.mirrordb.guard;

/**
 * If any {@link SafeGuard} methods has a parameter annotated with {@link SafeIf} it will be evaluated if it meets
 * the condition via class implementing this interface. If multiple parameters are annotated, all must be safe.
 */
public interface SafeIfCondition {

    /**
     * Returns true when the argument, which may be null, allows the call.
     */
    boolean isSafe(Object parameter);

}
