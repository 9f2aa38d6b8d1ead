/*
 * Cookie store backed by a BasicCookieStore that also records, for each cookie name, the time a
 * cookie of that name was last added. Every method is synchronized on the instance, so the map and
 * the store always change together.
 */
package com.lordeTia.ws.httpclient.cookie_store;

import com.google.common.collect.Sets;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;

public class CreatedDateTrackingCookieStore implements LordeTiaCookieStore {

    private final CookieStore cookieStore = new BasicCookieStore();
    /**
     * Keyed by name alone, so cookies sharing a name across domains or paths share one timestamp,
     * and each add overwrites it.
     */
    private final Map<String, Date> created = new HashMap<>();

    @Override
    public synchronized void addCookie(final Cookie cookie) {
        // A cookie with a null name is still stored but gets no timestamp, so getCreatedDate has
        // nothing to return for it.
        if (cookie.getName() != null) {
            created.put(cookie.getName(), new Date());
        }
        cookieStore.addCookie(cookie);
    }

    @Override
    public synchronized List<Cookie> getCookies() {
        return cookieStore.getCookies();
    }

    @Override
    public synchronized boolean clearExpired(final Date date) {
        final boolean result = cookieStore.clearExpired(date);
        final List<Cookie> cookies = cookieStore.getCookies();
        final Set<String> names = Sets.newHashSetWithExpectedSize(cookies.size());
        for (final Cookie cookie : cookies) {
            names.add(cookie.getName());
        }
        // Drops timestamps for names the store no longer holds after expiry; if only JSESSIONID
        // survives, every other recorded name is removed.
        created.keySet().removeIf(key -> !names.contains(key));
        return result;
    }

    @Override
    public synchronized void clear() {
        created.clear();
        cookieStore.clear();
    }

    @Override
    public synchronized Date getCreatedDate(final String cookieName) {
        return created.get(cookieName);
    }
}
