/*
 * Holds the ordered report lines built by a SystemInfoProvider and renders them as one
 * comma-separated string.
 */
package com.lordeTia.service.logs;

import com.lordeTia.util.StringUtilsExtension;

import java.util.LinkedList;
import java.util.List;

public class SystemInfo {

    private final List<String> info;

    public SystemInfo(List<String> info) {
        this.info = info;
    }

    /**
     * Returns a copy, so callers cannot change the stored lines through it.
     */
    public List<String> getInfo() {
        return new LinkedList<>(this.info);
    }

    @Override
    public String toString() {
        return StringUtilsExtension.join(this.info, ", ");
    }
}
