/*
 * Stand-in for the com.aspectworks.awf framework, which no registry serves; written from the calls in 001_lordeTia.
 */
package com.aspectworks.awf.messages;

import java.io.Serializable;
import java.util.Arrays;

/**
 * A user message: a message key, its arguments and its level (INFO unless given).
 */
public class Message implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String key;

    private final MessageLevel level;

    private final Object[] params;

    public Message(String key) {
        this(key, MessageLevel.INFO, new Object[0]);
    }

    public Message(String key, MessageLevel level) {
        this(key, level, new Object[0]);
    }

    public Message(String key, Object... params) {
        this(key, MessageLevel.INFO, params);
    }

    public Message(String key, MessageLevel level, Object[] params) {
        this.key = key;
        this.level = level != null ? level : MessageLevel.INFO;
        this.params = params != null ? params : new Object[0];
    }

    public String getKey() {
        return key;
    }

    public Object[] getParams() {
        return params;
    }

    public MessageLevel getLevel() {
        return level;
    }

    public boolean isError() {
        return level == MessageLevel.ERROR;
    }

    @Override
    public String toString() {
        return level + ":" + key + Arrays.toString(params);
    }
}
