/*
 * Decorator that runs each operation of a wrapped cookie store through a shared semaphore
 * callback, taking a single permit per call. Such operations can run alongside one another but
 * wait while another caller holds all permits through acquireAllAndExecute on the same callback.
 * Because the callback is reentrant per thread, a store operation made from inside such an
 * all-permit block does not deadlock.
 */
package com.lordeTia.ws.httpclient.cookie_store;

import java.util.Date;
import java.util.List;

import org.apache.http.cookie.Cookie;

public class CookieStoresSynchronizingCookieStore implements LordeTiaCookieStore {

    private final LordeTiaCookieStore cookieStore;
    private final CookieStoreSemaphoreCallback semaphoreCallback;

    public CookieStoresSynchronizingCookieStore(final LordeTiaCookieStore cookieStore, final CookieStoreSemaphoreCallback cookieStoreSemaphoreCallback) {
        this.cookieStore = cookieStore;
        this.semaphoreCallback = cookieStoreSemaphoreCallback;
    }


    @Override
    public void addCookie(final Cookie cookie) {
        // addCookie returns void, so this lambda selects the Runnable overload of execute.
        semaphoreCallback.execute(() -> cookieStore.addCookie(cookie));
    }

    @Override
    public List<Cookie> getCookies() {
        return semaphoreCallback.execute(cookieStore::getCookies);
    }

    @Override
    public boolean clearExpired(final Date date) {
        return semaphoreCallback.execute(() -> cookieStore.clearExpired(date));
    }

    @Override
    public void clear() {
        semaphoreCallback.execute(cookieStore::clear);
    }

    @Override
    public Date getCreatedDate(final String cookieName) {
        return semaphoreCallback.execute(() -> cookieStore.getCreatedDate(cookieName));
    }
}
