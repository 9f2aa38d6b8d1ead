/*
 * Extends BasicAuthCache with remove and clear overridden to do nothing, so a scheme put in for a
 * host stays cached for the life of the instance, while lookups and puts are inherited unchanged.
 */
package com.lordeTia.ws.httpclient.init;

import org.apache.http.HttpHost;
import org.apache.http.annotation.Contract;
import org.apache.http.annotation.ThreadingBehavior;
import org.apache.http.impl.client.BasicAuthCache;

/**
 * Stores auth to cache and is never cleaned.
 */
@Contract(threading = ThreadingBehavior.SAFE)
public class PermanentBasicAuthCache extends BasicAuthCache {

    @Override
    public void remove(HttpHost host) {
    }

    @Override
    public void clear() {
    }
}
