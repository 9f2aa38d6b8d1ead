package com.lordeTia.auth.provider.saml.spi;

import java.util.HashMap;
import java.util.Map;

/**
 * Values describing this service provider towards the identity provider: entityId, entityBaseURL,
 * wantAssertionSigned.
 */
public class IdentityProviderMetadata {

    private final Map<String, Object> values;

    public IdentityProviderMetadata(Map<String, Object> values) {
        this.values = new HashMap<>(values);
    }

    public Object get(String name) {
        return values.get(name);
    }

    /**
     * @return the value as text, or null when it is not set
     */
    public String getAsString(String name) {
        Object value = values.get(name);
        return value != null ? value.toString() : null;
    }
}
