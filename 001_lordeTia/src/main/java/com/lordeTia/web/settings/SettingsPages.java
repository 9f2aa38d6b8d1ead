/*
 * An ordered list of settings page entries, added in the order of PAGES. The "logs" entry is the
 * only one whose visibility depends on a property; every other entry is added through the
 * one-argument constructor.
 */
package com.lordeTia.web.settings;

import com.lordeTia.system.properties.PropertiesAccessor;

import java.util.LinkedList;

public class SettingsPages extends LinkedList<SettingsPage> {
    private static final String[] PAGES = {
            "profile",
            "user",
            "notifications",
            "generalSettings",
            "license",
            "serviceNow",
            "dataEndpoints",
            "fileEndpoints",
            "importexport",
            "theme",
            "tags",
            "performance",
            "stats",
            "logs",
            "dataViewer",
            "aboutconfig"
    };

    public SettingsPages(PropertiesAccessor propertiesAccessor) {
        for (String page : PAGES) {
            if ("logs".equals(page)) {
                // Boolean.TRUE.equals treats a null or missing property as false, so the logs page
                // is hidden unless the property is true.
                boolean showLogsPage = Boolean.TRUE.equals(propertiesAccessor.getProperty("lordeTia.settings.logs.showLogsInSettings", Boolean.class));
                add(new SettingsPage(page, showLogsPage));
            } else {
                add(new SettingsPage(page));
            }
        }
    }
}
