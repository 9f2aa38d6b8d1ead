/*
 * Holds the session contexts of one node in the array it was given, indexed from zero.
 */
package com.lordeTia.ws.httpclient;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.CookieStore;

/**
 * A container for all user sessions for a single node
 */
public class UserSessionPool {

	private final UserSessionContext[] sessions;

	public UserSessionPool(UserSessionContext[] sessions) {
		this.sessions = sessions;
	}

	public int size() {
		return sessions.length;
	}

	/**
	 * Indexes outside 0 to size()-1 throw ArrayIndexOutOfBoundsException.
	 */
	public UserSessionContext get(int i) {
		return sessions[i];
	}

	/**
	 * Returns a new list in index order, so changing the list leaves the pool untouched.
	 */
	public List<CookieStore> getAllCookieStores() {
		final List<CookieStore> cookieStores = new ArrayList<>(sessions.length);
		for (UserSessionContext session : sessions) {
			cookieStores.add(session.getCookieStore());
		}
		return cookieStores;
	}
}
