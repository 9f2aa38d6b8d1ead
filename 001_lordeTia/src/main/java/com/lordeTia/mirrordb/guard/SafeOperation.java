package com.lordeTia.mirrordb.guard;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Method annotated with {@link SafeOperation} is considered safe to be called and {@link SafeGuard} will not perform any
 * additional functionality when this method is called.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface SafeOperation {
}
