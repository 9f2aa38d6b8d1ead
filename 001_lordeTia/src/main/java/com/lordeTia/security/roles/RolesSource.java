package com.lordeTia.security.roles;

/**
 * Indicates whether roles are loaded from system or external db
 */
public enum RolesSource {

    SNOW_MIRROR,
    EXTERNAL_SYSTEM;

    private static final String LOCALIZATION_KEY_PREFIX = "com.lordeTia.security.roles.rolesSource.";

    public String getName() {
        return name();
    }

    /**
     * For example, SNOW_MIRROR gives com.lordeTia.security.roles.rolesSource.SNOW_MIRROR;
     * getKeySso appends .sso to that key.
     */
    public String getKey() {
        return LOCALIZATION_KEY_PREFIX + name();
    }

    public String getKeySso() { return LOCALIZATION_KEY_PREFIX + name() + ".sso"; }
}
