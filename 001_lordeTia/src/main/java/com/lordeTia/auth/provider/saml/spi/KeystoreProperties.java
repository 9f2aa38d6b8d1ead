package com.lordeTia.auth.provider.saml.spi;

import java.util.Map;

/**
 * The keystore holding the service provider's keys: its location, its password, the password of
 * each key alias and the default alias.
 */
public class KeystoreProperties {

    private final String path;

    private final char[] password;

    private final Map<String, char[]> passwordsForKeys;

    private final String defaultKey;

    public KeystoreProperties(String path, char[] password, Map<String, char[]> passwordsForKeys, String defaultKey) {
        this.path = path;
        this.password = password;
        this.passwordsForKeys = passwordsForKeys;
        this.defaultKey = defaultKey;
    }

    public String getPath() {
        return path;
    }

    public char[] getPassword() {
        return password;
    }

    /**
     * @return the password of the key, an empty array when none is configured
     */
    public char[] getPasswordForKey(String alias) {
        char[] keyPassword = passwordsForKeys.get(alias);
        return keyPassword != null ? keyPassword : new char[0];
    }

    public String getDefaultKey() {
        return defaultKey;
    }
}
