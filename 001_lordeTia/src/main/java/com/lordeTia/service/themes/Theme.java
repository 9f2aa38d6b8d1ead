/*
 * Exposes the configured theme text and color, with the color reduced to an empty string when it
 * equals the configured default or fails hex-color sanitizing.
 */
package com.lordeTia.service.themes;

import java.util.Objects;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class Theme
{
    @Value("${lordeTia.theme.afterLogoText:}")
    private String afterLogoText;

    @Value("${lordeTia.theme.color:}")
    private String color;

    @Value("${lordeTia.theme.color.default:}")
    private String defaultColor;

    public String getAfterLogoText()
    {
        return afterLogoText;
    }

    public String getColor()
    {
        // Overwrites the field, so once the default has been seen, later calls also return empty.
        if (Objects.equals(color, defaultColor)) {
            color = "";
        }
        return ThemeColor.getSanitized(color);
    }
}
