/*
 * Cookie store contract that can also report when a cookie with a given name was created.
 */
package com.lordeTia.ws.httpclient.cookie_store;

import java.util.Date;

import org.apache.http.client.CookieStore;

public interface LordeTiaCookieStore extends CookieStore {

    Date getCreatedDate(String cookieName);
}
