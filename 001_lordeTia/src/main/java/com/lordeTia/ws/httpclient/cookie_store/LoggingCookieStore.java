/*
 * Decorator that forwards each cookie-store call to a wrapped store and logs, at info level, the
 * operation and then every cookie the store holds at that moment. A random UUID per instance tags
 * each block of lines, so output from different stores can be told apart. Calls that change the
 * store log after delegating, showing the resulting state, while reading calls log before.
 */
package com.lordeTia.ws.httpclient.cookie_store;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.apache.http.cookie.Cookie;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoggingCookieStore implements LordeTiaCookieStore {

    private final Logger logger = LoggerFactory.getLogger(getClass());
    private final LordeTiaCookieStore cookieStore;
    private final String id;

    public LoggingCookieStore(final LordeTiaCookieStore cookieStore) {
        this.cookieStore = cookieStore;
        id = UUID.randomUUID().toString();
    }

    @Override
    public synchronized void addCookie(final Cookie cookie) {
        cookieStore.addCookie(cookie);
        logAllCookies("addCookie - "+cookie);
    }

    @Override
    public synchronized List<Cookie> getCookies() {
        logAllCookies("getCookies");
        return cookieStore.getCookies();
    }

    @Override
    public synchronized boolean clearExpired(final Date date) {
        final boolean result = cookieStore.clearExpired(date);
        logAllCookies("clearExpired("+date+")");
        return result;
    }

    @Override
    public synchronized void clear() {
        cookieStore.clear();
        logAllCookies("clear");
    }

    @Override
    public synchronized Date getCreatedDate(final String cookieName) {
        logAllCookies("getCreatedDate");
        return cookieStore.getCreatedDate(cookieName);
    }

    private void logAllCookies(final String method) {
        logger.info("{}: {}", id, method);
        // Reads through the wrapped store's getCookies, so every logged operation also makes that
        // extra call on the wrapped store.
        for (final Cookie cookie : cookieStore.getCookies()) {
            logger.info("{}", cookie);
        }
        logger.info("--end");
    }
}
