/*
 * Hands out user sessions in round-robin order: first across pools, then across the sessions
 * within the chosen pool. On release, a session's cookies are kept only if its node is known, no
 * session in another pool uses that node, and no other session in its own pool is bound to a
 * different known node. Index bookkeeping is guarded by synchronized(this). Cookie-store reads and
 * clears run through the pools' acquireAllAndExecute callback, whose return value becomes the
 * method result.
 */
package com.lordeTia.ws.httpclient.impl;

import com.lordeTia.util.SessionFormatterUtils;
import com.lordeTia.ws.httpclient.NodeId;
import com.lordeTia.ws.httpclient.NodeIdProvider;
import com.lordeTia.ws.httpclient.Slot;
import com.lordeTia.ws.httpclient.UserSessionContext;
import com.lordeTia.ws.httpclient.UserSessionPool;
import com.lordeTia.ws.httpclient.UserSessionPools;
import com.lordeTia.ws.httpclient.UserSessionRelease;
import com.lordeTia.ws.httpclient.UserSessionSelection;
import com.lordeTia.ws.httpclient.UserSessionSelector;
import com.lordeTia.ws.httpclient.cookie_store.LordeTiaCookieStore;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RoundRobinUserSessionSelector implements UserSessionSelector {

	private final Logger logger = LoggerFactory.getLogger(this.getClass());
	private final NodeIdProvider nodeIdProvider;
	private final UserSessionPools userSessionPools;
	/**
	 * Index of the pool chosen last; it starts at -1, so the first select picks pool 0.
	 */
	private Integer lastNodeIdx;
	/**
	 * Last session index for each pool, one entry per pool, sized from the pool count at
	 * construction time.
	 */
	private final Integer[] lastSessionIdx;

	public RoundRobinUserSessionSelector(NodeIdProvider nodeIdProvider, UserSessionPools userSessionPools) {
		this.nodeIdProvider = nodeIdProvider;
		this.userSessionPools = userSessionPools;
		this.lastNodeIdx = -1;
		this.lastSessionIdx = new Integer[userSessionPools.size()];
		Arrays.fill(lastSessionIdx, -1);
	}

	@Override
	public UserSessionSelection select() {
		final Slot slot;
		synchronized (this) {
			// Example: with 3 pools and lastNodeIdx 2, the next pool is 0; if pool 0 has 2
			// sessions and its last index was 1, session 0 is chosen. A pool count or pool size of
			// zero makes the modulo throw ArithmeticException.
			lastNodeIdx = (lastNodeIdx + 1) % userSessionPools.size();
			UserSessionPool userSessionPool = userSessionPools.get(lastNodeIdx);
			lastSessionIdx[lastNodeIdx] = (lastSessionIdx[lastNodeIdx] + 1) % (userSessionPool.size());
			// The slot is fixed inside the lock, so concurrent selects get consecutive slots while
			// the cookie work below runs outside it.
			slot = new Slot(lastNodeIdx, lastSessionIdx[lastNodeIdx]);
		}
		return userSessionPools.getCookieStoreSemaphoreCallback().acquireAllAndExecute(() -> {
			UserSessionPool userSessionPool = userSessionPools.get(slot.getNodeSlotIdx());
			UserSessionContext userSessionContext = userSessionPool.get(slot.getSessionSlotIdx());
			// The node id is derived from the session's current cookies, so it reflects the last
			// node that answered this session.
			NodeId nodeId = nodeIdProvider.get(userSessionContext.getCookieStore());
			UserSessionSelection selection = new UserSessionSelection(slot, userSessionContext, nodeId);
			Cookie jsessionIdCookie = findJsessionId(userSessionContext.getCookieStore());
			// "unknown" is logged when the session has no JSESSIONID cookie yet.
			String sessionId = jsessionIdCookie != null
					? SessionFormatterUtils.formatSessionId(jsessionIdCookie.getValue()) : "unknown";
			logger.debug("Using a slot #{} from {}. NodeId='{}', SessionId={}",
					slot, userSessionPools.size(), nodeId, sessionId);
			return selection;
		});
	}

	/**
	 * Inspects the node the selected session was served by and clears the
	 * session's cookies if the node is unknown, if a session from another pool
	 * already uses the same node, or if another session in the same pool is
	 * bound to a different known node.
	 */
	@Override
	public UserSessionRelease release(UserSessionSelection userSessionSelection) {
		return userSessionPools.getCookieStoreSemaphoreCallback().acquireAllAndExecute(() -> {
			Slot slot = userSessionSelection.getSlot();
			UserSessionPool currentUserSessionPool = userSessionPools.get(slot.getNodeSlotIdx());
			UserSessionContext currentUserSessionContext = currentUserSessionPool.get(slot.getSessionSlotIdx());
			CookieStore currentCookieStore = currentUserSessionContext.getCookieStore();
			NodeId currentNodeId = nodeIdProvider.get(currentCookieStore);
			UserSessionRelease userSessionRelease = new UserSessionRelease(currentNodeId);
			// A session whose node cannot be identified is reset, so its next use starts without
			// cookies.
			if (currentNodeId.isUnknown()) {
				logger.warn("Got response from an unknown node.");
				logger.debug("Cleaning cookies because we got a response from an unknown node.");
				currentCookieStore.clear();
				return userSessionRelease;
			}
			logger.debug("Got response from a node '{}'.", currentNodeId);
			// A node already used by a session in another pool may not be shared, so this
			// session's cookies are cleared.
			final List<CookieStore> cookieStoresFromOtherPools = userSessionPools
					.getAllOtherCookieStores(currentUserSessionPool);
			for (CookieStore cookieStoreFromOtherPool : cookieStoresFromOtherPools) {
				if (currentNodeId.equals(nodeIdProvider.get(cookieStoreFromOtherPool))) {
					logger.debug("Cleaning cookies because some other session already uses the node '{}'",
							currentNodeId);
					currentCookieStore.clear();
					return userSessionRelease;
				}
			}
			// Own store is skipped via equals, and sessions with unknown nodes are ignored; a
			// different known node in the same pool causes this session to be cleared.
			for (CookieStore cookieStore : currentUserSessionPool.getAllCookieStores()) {
				NodeId nodeId = nodeIdProvider.get(cookieStore);
				if (!cookieStore.equals(currentCookieStore) && !nodeId.isUnknown() && !currentNodeId.equals(nodeId)) {
					logger.debug(
							"Cleaning cookies because the node is different than already existing node '{}' inside a pool",
							currentNodeId);
					currentCookieStore.clear();
					return userSessionRelease;
				}
			}
			// The cookies survive only when none of the three clearing rules applied.
			logger.debug("Keeping cookies from the node '{}' because no other session uses this node.", currentNodeId);
			return userSessionRelease;
		});

	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// The callback's null result is ignored; the text is collected in sb instead.
		userSessionPools.getCookieStoreSemaphoreCallback().acquireAllAndExecute(() -> {
			int i = 1;
			// i counts pools, not sessions, so every session of one pool is printed with the same
			// number.
			for (UserSessionPool userSessionPool : userSessionPools) {
				for (CookieStore cookieStore : userSessionPool.getAllCookieStores()) {
					Cookie sessionIdCookie = findJsessionId(cookieStore);
					NodeId nodeId = nodeIdProvider.get(cookieStore);
					Date createdDate = null;
					if (cookieStore instanceof LordeTiaCookieStore) {
						// A creation date is available only from LordeTiaCookieStore; other stores
						// print "unknown".
						createdDate = ((LordeTiaCookieStore) cookieStore).getCreatedDate("JSESSIONID");
					}
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					sb.append(i).append(". session pool: NodeId_").append(nodeId).append("/");
					sb.append("SessionId_").append(sessionIdCookie != null
							? SessionFormatterUtils.formatSessionId(sessionIdCookie.getValue()) : "unknown");
					sb.append(", Created: ");
					if (createdDate != null) {
						sb.append(sdf.format(createdDate));
					} else {
						sb.append("unknown");
					}
					sb.append("\n");
				}
				i++;
			}
			return null;
		});
		return sb.toString();
	}

	/**
	 * Returns the first cookie whose name equals "JSESSIONID" exactly, case-sensitively, or null
	 * if there is none.
	 */
	private Cookie findJsessionId(CookieStore cookieStore) {
		for (Cookie cookie : cookieStore.getCookies()) {
			if ("JSESSIONID".equals(cookie.getName())) {
				return cookie;
			}
		}
		return null;
	}

}
