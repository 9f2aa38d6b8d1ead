package com.lordeTia.web.settings;

/**
 * One tile of the settings overview: the page name (also its path under /settings) and whether it
 * is shown.
 */
public class SettingsPage {
    private final String name;
    private final boolean visible;

    /**
     * A page that is always shown.
     */
    public SettingsPage(String name) {
        this(name, true);
    }

    public SettingsPage(String name, boolean visible) {
        this.name = name;
        this.visible = visible;
    }

    public String getName() {
        return name;
    }

    public boolean isVisible() {
        return visible;
    }
}
