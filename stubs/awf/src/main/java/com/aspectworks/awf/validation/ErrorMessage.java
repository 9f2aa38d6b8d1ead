/*
 * Stand-in for the com.aspectworks.awf framework, which no registry serves; written from the calls in 001_lordeTia.
 */
package com.aspectworks.awf.validation;

import java.util.Arrays;
import java.util.List;

/**
 * A validation failure's message key and its arguments.
 */
public class ErrorMessage {

    private final String key;

    private final Object[] args;

    public ErrorMessage(String key, Object[] args) {
        this.key = key;
        this.args = args != null ? args : new Object[0];
    }

    /**
     * The arguments are placed at their indexes; indexes no argument names stay null.
     */
    public ErrorMessage(String key, List<MessageArgument> arguments) {
        this(key, toArray(arguments));
    }

    public String getKey() {
        return key;
    }

    public Object[] getArgs() {
        return args;
    }

    private static Object[] toArray(List<MessageArgument> arguments) {
        int size = 0;
        for (MessageArgument argument : arguments) {
            size = Math.max(size, argument.getIndex() + 1);
        }
        Object[] result = new Object[size];
        for (MessageArgument argument : arguments) {
            result[argument.getIndex()] = argument.getValue();
        }
        return result;
    }

    @Override
    public String toString() {
        return key + Arrays.toString(args);
    }
}
