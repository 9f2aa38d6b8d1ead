/*
 * A localization key with its message arguments, plus getters that expose the record components
 * under bean-style names.
 */
package com.lordeTia.web.synchronization.controllerSupport;

import java.util.List;

public record FieldHelp(String key, List<Object> args) {
    public String getKey() {
        return key();
    }

    public List<Object> getArgs() {
        return args();
    }
}
