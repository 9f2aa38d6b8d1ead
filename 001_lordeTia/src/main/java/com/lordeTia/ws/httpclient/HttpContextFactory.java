/*
 * Creates the per-request HttpContext for a given target URI.
 */
package com.lordeTia.ws.httpclient;

import java.net.URI;

import org.apache.http.protocol.HttpContext;

public interface HttpContextFactory {
    HttpContext create(URI uri);
}
