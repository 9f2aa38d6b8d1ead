package com.lordeTia.ws.httpclient.cookie_store;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.cookie.CookieIdentityComparator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;

/**
 * Cookie store keeping ServiceNow session cookies in its own set and
 * delegating all other cookies to a parent cookie store.
 */
public class SncSessionCookieStore implements CookieStore {

    private static final Logger logger = LoggerFactory.getLogger(SncSessionCookieStore.class);

    /* names of cookies containing SNC specific session info, cookie name *should* contain one of these strings to be handled as a SNC cookie */
    private static final String[] DEFAULT_SNC_COOKIES = new String[]{
        "BIGipServerpool_",
        "JSESSIONID",
        "glide_user",
        "glide_user_session",
        "glide_user_route",
        "glide_session_store"
    };

    private final CookieStore parentCookieStore;
    /**
     * Ordered by CookieIdentityComparator, so a set entry stands for one name, domain and path.
     */
    private final TreeSet<Cookie> cookies;
    private final String[] sncCookies;

    public SncSessionCookieStore(final CookieStore parentCookieStore) {
        this(parentCookieStore, DEFAULT_SNC_COOKIES);
    }

    public SncSessionCookieStore(final CookieStore parentCookieStore, final String[] sncCookies) {
        Assert.notNull(parentCookieStore, "parentCookieStore must not be null");
        Assert.notNull(sncCookies, "sncCookies must not be null");
        this.parentCookieStore = parentCookieStore;
        this.sncCookies = sncCookies;
        // cookies are identified by name, domain and path
        this.cookies = new TreeSet<>(new CookieIdentityComparator());
    }

    @Override
    public synchronized void addCookie(final Cookie cookie) {
        if (cookie != null) {
            // TreeSet.add keeps an existing equal element, so the old entry must go first or a
            // refreshed cookie keeps its old value. Removal also happens for expired cookies, so
            // an expired Set-Cookie deletes the session cookie.
            cookies.remove(cookie);
            if (!cookie.isExpired(new Date())) {
                for (final String sncCookieName : sncCookies) {
                    // Case-sensitive substring match. For example "glide_user" already matches
                    // "glide_user_session", and any name containing "JSESSIONID" counts.
                    if (cookie.getName().contains(sncCookieName)) {
                        cookies.add(cookie);
                        return;
                    }
                }
                // Only unexpired cookies reach this point, so expired non-session cookies are
                // never passed to the parent.
                logger.warn("Unknown Set-Cookie[{}] call. Check correct handling of SNC cookie session management!", cookie);
                // remaining cookies delegate to parent cookie store
                parentCookieStore.addCookie(cookie);
            }
        }
    }

    @Override
    public synchronized List<Cookie> getCookies() {
        // Returns a new list with session cookies first, then the parent's.
        final List<Cookie> cookiesList = new ArrayList<>(cookies);
        // add all parent cookies
        cookiesList.addAll(parentCookieStore.getCookies());
        return cookiesList;
    }

    @Override
    public synchronized boolean clearExpired(final Date date) {
        // A null date removes nothing from either store.
        if (date == null) {
            return false;
        }
        boolean removed = parentCookieStore.clearExpired(date);
        // remove session cookies
        final Iterator<Cookie> it = cookies.iterator();
        while (it.hasNext()) {
            if (it.next().isExpired(date)) {
                it.remove();
                removed = true;
            }
        }
        return removed;
    }

    @Override
    public synchronized void clear() {
        parentCookieStore.clear();
        cookies.clear();
    }

    @Override
    public synchronized String toString() {
        // Lists session cookies, then the parent's own description.
        return cookies + "parent[" + parentCookieStore + "]";
    }
}
