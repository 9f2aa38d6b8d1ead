package com.lordeTia.mirrordb.guard;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Method annotated with {@link UnsafeOperation} is considered unsafe to be called and {@link SafeGuard} will prevent methods
 * from being executed if not allowed for special purpose via {@link SafeGuardToken}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface UnsafeOperation {

}
