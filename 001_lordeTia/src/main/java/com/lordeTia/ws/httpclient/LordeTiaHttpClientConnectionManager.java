/*
 * Combines the HttpClient connection-manager contract with pool size and statistics control keyed
 * by HttpRoute.
 */
package com.lordeTia.ws.httpclient;

import org.apache.http.conn.HttpClientConnectionManager;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.pool.ConnPoolControl;

public interface LordeTiaHttpClientConnectionManager extends HttpClientConnectionManager, ConnPoolControl<HttpRoute> { }
