/*
 * Two database update modes, each giving its constant name and a message key built from a fixed
 * prefix plus that name.
 */
package com.lordeTia.service.synchronization.settings;

public enum DatabaseUpdate {
    ALL_DOWNLOADED,
    ONLY_UPDATED;

    private static final String KEY_PREFIX = "application.synchronization.settings.databaseUpdate.";

    public String getName() {
        return name();
    }

    public String getKey() {
        return KEY_PREFIX + name();
    }

}
