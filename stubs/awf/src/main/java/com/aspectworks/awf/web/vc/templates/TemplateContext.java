/*
 * Stand-in for the com.aspectworks.awf framework, which no registry serves; written from the calls in 001_lordeTia.
 */
package com.aspectworks.awf.web.vc.templates;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The attributes a template tag hands to its JSP fragments.
 */
public class TemplateContext {

    private final Map<String, Object> attributes = new LinkedHashMap<>();

    public TemplateContext() {
    }

    /**
     * A context starting with a copy of the other's attributes.
     */
    public TemplateContext(TemplateContext parent) {
        attributes.putAll(parent.attributes);
    }

    public void addAttribute(String name, Object value) {
        attributes.put(name, value);
    }

    public Object getAttribute(String name) {
        return attributes.get(name);
    }

    public Map<String, Object> getAttributes() {
        return Collections.unmodifiableMap(attributes);
    }
}
