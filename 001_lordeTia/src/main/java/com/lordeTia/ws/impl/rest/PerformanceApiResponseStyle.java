/*
 * Treats a blank or null response style, or exactly "array", as array style.
 */
package com.lordeTia.ws.impl.rest;

import org.apache.commons.lang3.StringUtils;

public class PerformanceApiResponseStyle {

    public static boolean isArray(String responseStyle) {
        return StringUtils.isBlank(responseStyle)
                || "array".equals(responseStyle);
    }

}
