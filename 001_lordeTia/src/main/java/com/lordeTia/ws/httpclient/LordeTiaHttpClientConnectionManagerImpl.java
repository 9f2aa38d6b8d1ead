/*
 * Adapts a PoolingHttpClientConnectionManager to the combined connection-manager and pool-control
 * interface by forwarding each call, with the same arguments, to the one wrapped instance and
 * returning its result unchanged. Connection state, route limits and per-host settings all live in
 * that delegate, so changes made through this class or directly on the delegate are visible to
 * both. Callers follow the HttpClient lease cycle: requestConnection, then connect, upgrade when a
 * layered protocol is needed, routeComplete, and finally releaseConnection.
 */
package com.lordeTia.ws.httpclient;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpClientConnection;
import org.apache.http.HttpHost;
import org.apache.http.config.ConnectionConfig;
import org.apache.http.config.SocketConfig;
import org.apache.http.conn.ConnectionRequest;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.pool.PoolStats;
import org.apache.http.protocol.HttpContext;

/**
 * Wrapping implementation of HttpClientConnectionManager that allows for
 * more advanced connection management. For example, tagging could be implemented here.
 */
public class LordeTiaHttpClientConnectionManagerImpl implements LordeTiaHttpClientConnectionManager {

	private final PoolingHttpClientConnectionManager poolingHttpClientConnectionManager;

	/**
	 * The argument is not null-checked, so a null delegate only surfaces as a NullPointerException
	 * on the first forwarded call.
	 */
	public LordeTiaHttpClientConnectionManagerImpl(PoolingHttpClientConnectionManager poolingHttpClientConnectionManager) {
		this.poolingHttpClientConnectionManager = poolingHttpClientConnectionManager;
	}

	/**
	 * close() is not declared by LordeTiaHttpClientConnectionManager, so it is reachable only
	 * through this class.
	 */
	public void close() {
		poolingHttpClientConnectionManager.close();
	}

	@Override
	public ConnectionRequest requestConnection(HttpRoute route, Object state) {
		return poolingHttpClientConnectionManager.requestConnection(route, state);
	}

	@Override
	public void releaseConnection(HttpClientConnection managedConn, Object state, long keepalive, TimeUnit tunit) {
		// keepalive with tunit sets how long the pool may reuse the released connection; the pool
		// treats a non-positive value as no time limit.
		poolingHttpClientConnectionManager.releaseConnection(managedConn, state, keepalive, tunit);
	}

	@Override
	public void connect(HttpClientConnection managedConn, HttpRoute route, int connectTimeout, HttpContext context) throws IOException {
		poolingHttpClientConnectionManager.connect(managedConn, route, connectTimeout, context);
	}

	@Override
	public void upgrade(HttpClientConnection managedConn, HttpRoute route, HttpContext context) throws IOException {
		poolingHttpClientConnectionManager.upgrade(managedConn, route, context);
	}

	@Override
	public void routeComplete(HttpClientConnection managedConn, HttpRoute route, HttpContext context) throws IOException {
		poolingHttpClientConnectionManager.routeComplete(managedConn, route, context);
	}

	@Override
	public void shutdown() {
		poolingHttpClientConnectionManager.shutdown();
	}

	@Override
	public void closeIdleConnections(long idleTimeout, TimeUnit tunit) {
		// The pool does not drop stale connections on its own; this and closeExpiredConnections
		// take effect only when something calls them.
		poolingHttpClientConnectionManager.closeIdleConnections(idleTimeout, tunit);
	}

	@Override
	public void closeExpiredConnections() {
		poolingHttpClientConnectionManager.closeExpiredConnections();
	}

	@Override
	public int getMaxTotal() {
		return poolingHttpClientConnectionManager.getMaxTotal();
	}

	@Override
	public void setMaxTotal(int max) {
		// The total cap covers all routes and the per-route cap applies inside it: with maxTotal
		// 20 and defaultMaxPerRoute 5, four busy routes can each hold 5 connections before a new
		// lease waits.
		poolingHttpClientConnectionManager.setMaxTotal(max);
	}

	@Override
	public int getDefaultMaxPerRoute() {
		return poolingHttpClientConnectionManager.getDefaultMaxPerRoute();
	}

	@Override
	public void setDefaultMaxPerRoute(int max) {
		poolingHttpClientConnectionManager.setDefaultMaxPerRoute(max);
	}

	@Override
	public int getMaxPerRoute(HttpRoute route) {
		return poolingHttpClientConnectionManager.getMaxPerRoute(route);
	}

	@Override
	public void setMaxPerRoute(HttpRoute route, int max) {
		// A per-route value overrides the default for that route only, and getMaxPerRoute falls
		// back to the default for routes never set.
		poolingHttpClientConnectionManager.setMaxPerRoute(route, max);
	}

	@Override
	public PoolStats getTotalStats() {
		return poolingHttpClientConnectionManager.getTotalStats();
	}

	@Override
	public PoolStats getStats(HttpRoute route) {
		return poolingHttpClientConnectionManager.getStats(route);
	}

	/**
	 * From here on the methods are not in the interface, so callers must hold this concrete type
	 * to reach them.
	 */
	public Set<HttpRoute> getRoutes() {
		return poolingHttpClientConnectionManager.getRoutes();
	}

	public SocketConfig getDefaultSocketConfig() {
		return poolingHttpClientConnectionManager.getDefaultSocketConfig();
	}

	public void setDefaultSocketConfig(SocketConfig defaultSocketConfig) {
		poolingHttpClientConnectionManager.setDefaultSocketConfig(defaultSocketConfig);
	}

	public ConnectionConfig getDefaultConnectionConfig() {
		return poolingHttpClientConnectionManager.getDefaultConnectionConfig();
	}

	public void setDefaultConnectionConfig(ConnectionConfig defaultConnectionConfig) {
		poolingHttpClientConnectionManager.setDefaultConnectionConfig(defaultConnectionConfig);
	}

	/**
	 * Returns only the host-specific entry, which can be null; the pool uses the default socket
	 * config for hosts without one.
	 */
	public SocketConfig getSocketConfig(HttpHost host) {
		return poolingHttpClientConnectionManager.getSocketConfig(host);
	}

	public void setSocketConfig(HttpHost host, SocketConfig socketConfig) {
		poolingHttpClientConnectionManager.setSocketConfig(host, socketConfig);
	}

	public ConnectionConfig getConnectionConfig(HttpHost host) {
		return poolingHttpClientConnectionManager.getConnectionConfig(host);
	}

	public void setConnectionConfig(HttpHost host, ConnectionConfig connectionConfig) {
		poolingHttpClientConnectionManager.setConnectionConfig(host, connectionConfig);
	}

	public int getValidateAfterInactivity() {
		return poolingHttpClientConnectionManager.getValidateAfterInactivity();
	}

	/**
	 * Connections idle for more than ms milliseconds are checked before being leased again; a
	 * non-positive value turns the check off.
	 */
	public void setValidateAfterInactivity(int ms) {
		poolingHttpClientConnectionManager.setValidateAfterInactivity(ms);
	}
}
