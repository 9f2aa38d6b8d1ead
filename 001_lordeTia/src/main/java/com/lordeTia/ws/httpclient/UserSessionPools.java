/*
 * Wraps a list of user session pools together with one semaphore callback, offering indexed
 * access, iteration and a way to collect the cookie stores of every pool except a given one.
 * Iteration, forEach and spliterator all hand straight through to the wrapped list, so their order
 * and behaviour follow that list. The callback is only held and handed out here, for callers that
 * coordinate cookie-store access across the pools.
 */
package com.lordeTia.ws.httpclient;

import com.lordeTia.ws.httpclient.cookie_store.CookieStoreSemaphoreCallback;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Spliterator;
import java.util.function.Consumer;

import org.apache.http.client.CookieStore;

public class UserSessionPools implements Iterable<UserSessionPool> {

    private final List<UserSessionPool> userSessionPools;
    private final CookieStoreSemaphoreCallback cookieStoreSemaphoreCallback;

    public UserSessionPools(final List<UserSessionPool> userSessionPools, final CookieStoreSemaphoreCallback cookieStoreSemaphoreCallback) {
        this.userSessionPools = userSessionPools;
        this.cookieStoreSemaphoreCallback = cookieStoreSemaphoreCallback;
    }

    /**
     * Pools are compared by reference, not by equals, so only the exact instance passed in is
     * skipped; if that instance is not in the list, stores from every pool are returned.
     */
    public List<CookieStore> getAllOtherCookieStores(final UserSessionPool userSessionPool) {
        // This is only a starting capacity, the number of other pools times the given pool's
        // size(); for 3 pools of size 4 it reserves (3 - 1) * 4 = 8 slots, and the list still
        // grows if more stores are added.
        final List<CookieStore> allCookieStores = new ArrayList<>((userSessionPools.size() - 1) * userSessionPool.size());
        for (final UserSessionPool otherUserSessionPool : userSessionPools) {
            if (userSessionPool != otherUserSessionPool) {
                allCookieStores.addAll(otherUserSessionPool.getAllCookieStores());
            }
        }
        return allCookieStores;
    }

    public UserSessionPool get(final int i) {
        return userSessionPools.get(i);
    }

    public int size() {
        return userSessionPools.size();
    }

    @Override
    public Iterator<UserSessionPool> iterator() {
        return userSessionPools.iterator();
    }

    @Override
    public void forEach(final Consumer<? super UserSessionPool> consumer) {
        userSessionPools.forEach(consumer);
    }

    @Override
    public Spliterator<UserSessionPool> spliterator() {
        return userSessionPools.spliterator();
    }

    public CookieStoreSemaphoreCallback getCookieStoreSemaphoreCallback() {
        return cookieStoreSemaphoreCallback;
    }
}
