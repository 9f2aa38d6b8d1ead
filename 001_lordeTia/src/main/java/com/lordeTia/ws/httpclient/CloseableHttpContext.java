/*
 * An HttpContext that is also Closeable, so per-request resources can be released after execution.
 */
package com.lordeTia.ws.httpclient;

import java.io.Closeable;

import org.apache.http.protocol.HttpContext;

public interface CloseableHttpContext extends HttpContext, Closeable {
}
