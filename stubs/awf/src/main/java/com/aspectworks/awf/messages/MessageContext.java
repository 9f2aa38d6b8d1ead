/*
 * Stand-in for the com.aspectworks.awf framework, which no registry serves; written from the calls in 001_lordeTia.
 */
package com.aspectworks.awf.messages;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The user messages of the current request, in the order they were added. Views read them
 * through {@link #getMessages()} (or one level through {@link #getErrors()}, {@link #getWarnings()},
 * {@link #getInfos()}, {@link #getSuccesses()}).
 */
public class MessageContext implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<Message> messages = new ArrayList<>();

    public void addMessage(Message message) {
        messages.add(message);
    }

    public void addSuccess(String key, Object... params) {
        addMessage(new Message(key, MessageLevel.SUCCESS, params));
    }

    public void addInfo(String key, Object... params) {
        addMessage(new Message(key, MessageLevel.INFO, params));
    }

    public void addWarning(String key, Object... params) {
        addMessage(new Message(key, MessageLevel.WARN, params));
    }

    public void addError(String key, Object... params) {
        addMessage(new Message(key, MessageLevel.ERROR, params));
    }

    /**
     * Adds the messages as errors, whatever their level.
     */
    public void addErrors(List<Message> errors) {
        for (Message error : errors) {
            addMessage(error.isError() ? error : new Message(error.getKey(), MessageLevel.ERROR, error.getParams()));
        }
    }

    /**
     * Adds the messages with their own levels.
     */
    public void addAllMessages(List<Message> toAdd) {
        messages.addAll(toAdd);
    }

    public List<Message> getMessages() {
        return Collections.unmodifiableList(messages);
    }

    public List<Message> getErrors() {
        return byLevel(MessageLevel.ERROR);
    }

    public List<Message> getWarnings() {
        return byLevel(MessageLevel.WARN);
    }

    public List<Message> getInfos() {
        return byLevel(MessageLevel.INFO);
    }

    public List<Message> getSuccesses() {
        return byLevel(MessageLevel.SUCCESS);
    }

    public boolean isEmpty() {
        return messages.isEmpty();
    }

    private List<Message> byLevel(MessageLevel level) {
        List<Message> result = new ArrayList<>();
        for (Message message : messages) {
            if (message.getLevel() == level) {
                result.add(message);
            }
        }
        return result;
    }
}
