/*
 * Accepts a color only if the whole string is '#' followed by 3 to 6 hex digits, and otherwise
 * returns empty.
 */
package com.lordeTia.service.themes;

import java.util.regex.Pattern;

public class ThemeColor
{
    private static final Pattern pattern = Pattern.compile("#[0-9a-fA-F]{3,6}");

    public static String getSanitized(String color)
    {
        if (!pattern.matcher(color).matches()) {
            return "";
        }
        return color;
    }
}
