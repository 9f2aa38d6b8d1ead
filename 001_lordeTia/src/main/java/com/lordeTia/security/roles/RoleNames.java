/*
 * Fixed set of LordeTia roles, each with a display alias built once by the constructor.
 */
package com.lordeTia.security.roles;

public enum RoleNames {

    SUPER_ADMINISTRATOR("Super Admin"),
    SYNCHRONIZATION_ADMINISTRATOR("Synchronization Admin"),
    SYNCHRONIZATION_SUPERVISOR("Synchronization Supervisor"),
    SYNCHRONIZATION_READER("Synchronization Reader"),
    API_CALLER("API Caller"),
    DATA_VIEWER("Data Viewer");

    private final String alias;

    /**
     * Every alias carries a fixed prefix, e.g. "LordeTia - Super Admin".
     */
    RoleNames(final String alias) {
        this.alias = "LordeTia - " + alias;
    }

    /**
     * Returns the prefixed form, e.g. "LordeTia - API Caller" for API_CALLER.
     */
    public String getAlias() {
        return alias;
    }
}
