/*
 * Marks a parameter whose argument decides safety through a SafeIfCondition class, which
 * SafeIfHandler creates with its no-argument constructor.
 */
package com.lordeTia.mirrordb.guard;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface SafeIf {

    Class<? extends SafeIfCondition> conditionClass();

}
