/*
 * Fetches the identity provider's metadata document with a new JDK HttpClient on each call,
 * following normal redirects and bounding both connect and request time, and returns the body as
 * text. When an enabled proxy is given, all traffic goes through its host and port, and if the
 * proxy has a user, proxy authentication challenges are answered with that user and password.
 */
package com.lordeTia.auth.provider.saml.impl;

import com.lordeTia.auth.provider.saml.spi.IdentityProvider;
import com.lordeTia.auth.provider.saml.spi.Proxy;

import java.io.IOException;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.ProxySelector;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

/**
 * Reads the identity provider's metadata XML from its URL, through the proxy when one is enabled.
 */
public class StringMetadataUrlReader {

    /**
     * Used twice: as the connect timeout of the client and as the timeout of the request itself.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(30);

    /**
     * @return the response body
     * @throws IOException when the URL cannot be read or answers with a status other than 2xx
     */
    public String read(IdentityProvider identityProvider, Proxy proxy) throws IOException, InterruptedException {
        HttpClient.Builder builder = HttpClient.newBuilder()
                .connectTimeout(TIMEOUT)
                .followRedirects(HttpClient.Redirect.NORMAL);
        if (proxy != null && proxy.isEnabled()) {
            builder.proxy(ProxySelector.of(new InetSocketAddress(proxy.getHost(), proxy.getPort())));
            if (proxy.hasCredentials()) {
                builder.authenticator(new Authenticator() {
                    @Override
                    protected PasswordAuthentication getPasswordAuthentication() {
                        // Returning null for non-proxy challenges means only the proxy receives
                        // the credentials, never the identity provider's own host.
                        if (getRequestorType() != RequestorType.PROXY) {
                            return null;
                        }
                        // A null password is sent as an empty one, because PasswordAuthentication
                        // needs a char array.
                        String password = proxy.getPassword() != null ? proxy.getPassword() : "";
                        return new PasswordAuthentication(proxy.getUser(), password.toCharArray());
                    }
                });
            }
        }
        // Try-with-resources closes the client after each read, so no client outlives the call.
        try (HttpClient client = builder.build()) {
            // Trimming matches isUrl, which also ignores surrounding whitespace, so padding in the
            // setting does not break URI parsing.
            HttpRequest request = HttpRequest.newBuilder(URI.create(identityProvider.getXmlMetadata().trim()))
                    .timeout(TIMEOUT)
                    .GET()
                    .build();
            HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
            // Integer division keeps only the hundreds digit: 204 / 100 = 2 passes, while 304 /
            // 100 = 3 and 500 / 100 = 5 fail.
            if (response.statusCode() / 100 != 2) {
                throw new IOException("HTTP status " + response.statusCode() + " from " + request.uri());
            }
            return response.body();
        }
    }
}
