/*
 * Stand-in for the com.aspectworks.awf framework, which no registry serves; written from the calls in 001_lordeTia.
 */
package com.aspectworks.awf.validation;

import java.util.Map;

/**
 * A rule that the browser also checks: the form field gets the rule's CSS class and the
 * rule's settings.
 */
public interface JavaScriptRule {

    /**
     * The CSS class for the field, given the form object (which may be null).
     */
    String getCssClass(Object command);

    /**
     * Settings for the client-side check; null when there are none.
     */
    Map<String, String> getConfigMap();
}
