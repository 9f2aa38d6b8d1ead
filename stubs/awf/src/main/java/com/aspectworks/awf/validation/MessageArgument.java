/*
 * Stand-in for the com.aspectworks.awf framework, which no registry serves; written from the calls in 001_lordeTia.
 */
package com.aspectworks.awf.validation;

/**
 * One argument of an error message, at its index in the message.
 */
public class MessageArgument {

    private final int index;

    private final Object value;

    public MessageArgument(int index, Object value) {
        this.index = index;
        this.value = value;
    }

    public int getIndex() {
        return index;
    }

    public Object getValue() {
        return value;
    }
}
