package com.lordeTia.util;

/**
 * A mutable String box, for values that callbacks must pass back out.
 */
public class StringHolder extends ObjectHolder<String> {
}
