/*
 * Holds a theme color string and an after-logo text, both stored as given.
 */
package com.lordeTia.web.settings.form;

public class ThemeForm {
    private String themeColor;
    private String afterLogoText;

    public String getThemeColor() {
        return themeColor;
    }

    public void setThemeColor(String themeColor) {
        this.themeColor = themeColor;
    }

    public String getAfterLogoText() {
        // Returns an empty string instead of null so callers can use the text without a null
        // check, while the field itself stays null.
        if (afterLogoText == null) {
            return "";
        }
        return afterLogoText;
    }

    public void setAfterLogoText(String afterLogoText) {
        this.afterLogoText = afterLogoText;
    }
}
