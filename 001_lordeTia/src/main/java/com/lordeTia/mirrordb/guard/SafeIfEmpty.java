package com.lordeTia.mirrordb.guard;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * If any {@link SafeGuard} methods has a parameter annotated with {@link SafeIfEmpty} it will be evaluated if it meets
 * the condition. If multiple parameters are annotated, all must be safe.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface SafeIfEmpty {

}
