/*
 * Keeps a per-thread stack of prefix strings and joins them into one prefix. The stack sits in a
 * static ThreadLocal, so all instances share it while each thread sees only its own. push creates
 * the stack on first use, and remove discards it.
 */
package com.lordeTia.service.logging;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.springframework.stereotype.Component;

@Component
public class TaskLoggerPrefixHolder {

    private final static ThreadLocal<Stack<String>> prefixStack = new ThreadLocal<>();

    /**
     * Replaces any existing stack, so the new prefix becomes the only entry.
     */
    public void set(String prefix) {
        remove();
        prefixStack.set(new Stack<>());
        prefixStack.get().add(prefix);
    }

    public void push(String prefix) {
        if (prefixStack.get() == null) {
            set(prefix);
        } else {
            prefixStack.get().add(prefix);
        }
    }

    public void pop() {
        if (prefixStack.get() != null && !prefixStack.get().isEmpty()) {
            prefixStack.get().pop();
        }
    }

    /**
     * Joins the entries bottom to top with no separator, iterating over a copy. Pushing "[1] " and
     * then "[2] " gives "[1] [2] "; with no stack the result is an empty string.
     */
    public String getPrefix() {
        List<String> prefixStackRef = prefixStack.get();
        StringBuilder prefixSb = new StringBuilder();

        if (prefixStackRef != null) {
            for (String p : new ArrayList<>(prefixStackRef)) {
                prefixSb.append(p);
            }
        }

        return prefixSb.toString();
    }

    public void remove() {
        prefixStack.remove();
    }
}
