/*
 * Stand-in for the com.aspectworks.awf framework, which no registry serves; written from the calls in 001_lordeTia.
 */
package com.aspectworks.awf.validation;

import com.aspectworks.awf.validation.rules.AbstractRule;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import org.springframework.validation.Errors;

/**
 * The state of one validation run. Values are stacked as the rules descend into properties:
 * {@link #get()} is the value under validation, {@link #get(int) get(1)} the object holding it
 * and so on down to {@link #getValidatedObject()}, the object the run was started with. Each
 * value has its property path from the validated object; {@link #error} reports a failure
 * under the current path into the Spring {@link Errors}.
 */
public class ValidationContext {

    private final Object validatedObject;

    private final Errors errors;

    private final Deque<Object> values = new LinkedList<>();

    private final Deque<String> paths = new LinkedList<>();

    private final Map<String, Object> attributes = new HashMap<>();

    private final List<ErrorMessage> reported = new ArrayList<>();

    public ValidationContext(Object validatedObject, Errors errors) {
        this.validatedObject = validatedObject;
        this.errors = errors;
        push(validatedObject, "");
    }

    public Object getValidatedObject() {
        return validatedObject;
    }

    /**
     * The value under validation.
     */
    public Object get() {
        return get(0);
    }

    /**
     * The value {@code depth} levels up from the one under validation.
     */
    public Object get(int depth) {
        Iterator<Object> iterator = values.iterator();
        for (int i = 0; i < depth && iterator.hasNext(); i++) {
            iterator.next();
        }
        if (!iterator.hasNext()) {
            throw new ValidationException("No value at depth " + depth + " of the validation context");
        }
        return iterator.next();
    }

    /**
     * The property path of the value under validation ("" for the validated object).
     */
    public String getPath() {
        return paths.peek();
    }

    /**
     * Makes {@code value}, at {@code property} (relative to the current value; null or "" for the
     * current value itself), the value under validation.
     */
    public void push(Object value, String property) {
        String parent = paths.isEmpty() ? "" : paths.peek();
        String path;
        if (property == null || property.isEmpty()) {
            path = parent;
        } else if (parent.isEmpty() || property.startsWith("[")) {
            path = parent + property;
        } else {
            path = parent + "." + property;
        }
        values.push(value);
        paths.push(path);
    }

    public void pop() {
        values.pop();
        paths.pop();
    }

    public Errors getErrors() {
        return errors;
    }

    public Object getAttribute(String name) {
        return attributes.get(name);
    }

    public void setAttribute(String name, Object value) {
        attributes.put(name, value);
    }

    /**
     * Reports the rule's failure under the current property path.
     */
    public void error(AbstractRule rule, ErrorMessage message) {
        reported.add(message);
        String path = getPath();
        if (errors == null) {
            return;
        }
        if (path.isEmpty()) {
            errors.reject(message.getKey(), message.getArgs(), null);
        } else {
            errors.rejectValue(path, message.getKey(), message.getArgs(), null);
        }
    }

    /**
     * The failures reported so far.
     */
    public List<ErrorMessage> getErrorMessages() {
        return reported;
    }
}
