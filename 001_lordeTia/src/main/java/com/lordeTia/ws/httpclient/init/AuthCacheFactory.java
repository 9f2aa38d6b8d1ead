/*
 * Chooses the AuthCache implementation from a configuration string: the value PermanentAuthCache,
 * matched in any letter case, yields a cache that never evicts, and anything else yields a plain
 * BasicAuthCache.
 */
package com.lordeTia.ws.httpclient.init;

import org.apache.http.client.AuthCache;
import org.apache.http.impl.client.BasicAuthCache;

public class AuthCacheFactory {

    private static final String PERMANENT_AUTH_CACHE_VALUE = "PermanentAuthCache";
    private final boolean usePermanentAuthCache;

    public AuthCacheFactory(String authCacheImpl) {
        // equalsIgnoreCase on the constant returns false for a null argument, so an unset property
        // falls back to BasicAuthCache instead of throwing.
        this.usePermanentAuthCache = PERMANENT_AUTH_CACHE_VALUE.equalsIgnoreCase(authCacheImpl);
    }

    public AuthCache create() {
        return usePermanentAuthCache ? new PermanentBasicAuthCache() : new BasicAuthCache();
    }
}
