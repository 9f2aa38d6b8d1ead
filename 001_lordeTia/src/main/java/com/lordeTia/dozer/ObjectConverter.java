/*
 * Generic contract that produces a destination value from a source and the destination's current
 * value.
 */
package com.lordeTia.dozer;

public interface ObjectConverter<T1, T2> {
    T2 convert(T1 source, T2 destination);
}
