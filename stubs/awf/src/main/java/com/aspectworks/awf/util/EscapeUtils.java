/*
 * Stand-in for the com.aspectworks.awf framework, which no registry serves; written from the calls in 001_lordeTia.
 */
package com.aspectworks.awf.util;

import org.springframework.web.util.HtmlUtils;

/**
 * Escaping helpers.
 */
public final class EscapeUtils {

    private EscapeUtils() {
    }

    /**
     * HTML-escapes the text; null stays null.
     */
    public static String htmlEscape(String text) {
        return text == null ? null : HtmlUtils.htmlEscape(text);
    }
}
