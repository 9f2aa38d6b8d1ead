/*
 * Runs a function against a Spring ApplicationContext and returns its result.
 */
package com.lordeTia.web.wizard.datatest;

import java.util.function.Function;

import org.springframework.context.ApplicationContext;

public interface TestingContext {

    <T> T with(Function<ApplicationContext, T> function);
}
