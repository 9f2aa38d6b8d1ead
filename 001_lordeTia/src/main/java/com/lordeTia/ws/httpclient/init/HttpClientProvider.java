/*
 * Contract for obtaining an HttpClientRuntime, which pairs a built HTTP client with its
 * credentials provider.
 */
package com.lordeTia.ws.httpclient.init;

public interface HttpClientProvider {

    HttpClientRuntime getInstance();
}
