/*
 * Contract for each strategy: report whether it handles the given type.
 */
package com.lordeTia.service.strategy;

public interface GenericStrategy<T> {
    boolean supports(T type);
}
