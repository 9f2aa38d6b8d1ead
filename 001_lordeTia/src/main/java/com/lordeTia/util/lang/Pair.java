package com.lordeTia.util.lang;

/**
 * Generic pair of two values.
 */
public record Pair<T, U>(T a, U b) {

}
