/*
 * Adapts Apache HttpClient 4 to Spring's client request abstraction. createRequest maps the Spring
 * method to a matching HttpUriRequest. It then asks createHttpContext for a per-request context,
 * falling back to a new HttpClientContext when that returns null, and wraps the request, the
 * context and the shared HttpClient in a buffering request. Once the caller has written headers
 * and body, executeInternal copies them onto the Apache request, executes it with that context and
 * wraps the result in HttpComponentsClient4HttpResponse.
 */
package com.lordeTia.ws.httpclient.init.spring;

import java.io.IOException;
import java.net.URI;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpOptions;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpTrace;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.protocol.HttpContext;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.client.AbstractBufferingClientHttpRequest;
import org.springframework.http.client.ClientHttpRequest;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.util.Assert;

/**
 * Spring's ClientHttpRequestFactory on Apache HttpClient 4.5 (Spring 7 ships one for HttpClient 5
 * only). Each request body is buffered and sent with the context that createHttpContext gives for
 * the request, so subclasses can attach a user session per request.
 */
public class HttpComponentsClient4HttpRequestFactory implements ClientHttpRequestFactory {

    /**
     * Shared by every request this factory creates.
     */
    private final HttpClient httpClient;

    public HttpComponentsClient4HttpRequestFactory(HttpClient httpClient) {
        // A null client is rejected here rather than surfacing later as a NullPointerException at
        // execute time.
        Assert.notNull(httpClient, "HttpClient must not be null");
        this.httpClient = httpClient;
    }

    public HttpClient getHttpClient() {
        return httpClient;
    }

    @Override
    public ClientHttpRequest createRequest(URI uri, HttpMethod httpMethod) throws IOException {
        // The request object is built before the context, so an unsupported method throws
        // IllegalArgumentException before createHttpContext is ever called.
        HttpUriRequest httpRequest = createHttpUriRequest(httpMethod, uri);
        HttpContext context = createHttpContext(httpMethod, uri);
        // A null from an overriding createHttpContext is replaced here, so HttpClient.execute
        // always receives a non-null context, and in that case each request gets a context of its
        // own.
        if (context == null) {
            context = HttpClientContext.create();
        }
        return new HttpComponentsClient4HttpRequest(httpClient, httpRequest, context);
    }

    /**
     * The context to send a request with; null gives a fresh default context.
     */
    protected HttpContext createHttpContext(HttpMethod httpMethod, URI uri) {
        return null;
    }

    /**
     * Of the eight methods mapped here, only POST, PUT and PATCH yield entity-enclosing requests,
     * which decides in executeInternal whether a body can be attached. A null method, or a custom
     * one made with HttpMethod.valueOf, matches no branch and ends in IllegalArgumentException.
     */
    protected HttpUriRequest createHttpUriRequest(HttpMethod httpMethod, URI uri) {
        if (HttpMethod.GET.equals(httpMethod)) {
            return new HttpGet(uri);
        } else if (HttpMethod.POST.equals(httpMethod)) {
            return new HttpPost(uri);
        } else if (HttpMethod.PUT.equals(httpMethod)) {
            return new HttpPut(uri);
        } else if (HttpMethod.PATCH.equals(httpMethod)) {
            return new HttpPatch(uri);
        } else if (HttpMethod.DELETE.equals(httpMethod)) {
            return new HttpDelete(uri);
        } else if (HttpMethod.HEAD.equals(httpMethod)) {
            return new HttpHead(uri);
        } else if (HttpMethod.OPTIONS.equals(httpMethod)) {
            return new HttpOptions(uri);
        } else if (HttpMethod.TRACE.equals(httpMethod)) {
            return new HttpTrace(uri);
        }
        throw new IllegalArgumentException("Invalid HTTP method: " + httpMethod);
    }

    /**
     * Represents one exchange: the shared client, the Apache request and its context. The
     * buffering base class holds headers and body until execute, then hands them to
     * executeInternal.
     */
    private static final class HttpComponentsClient4HttpRequest extends AbstractBufferingClientHttpRequest {

        private final HttpClient httpClient;
        private final HttpUriRequest httpRequest;
        private final HttpContext httpContext;

        private HttpComponentsClient4HttpRequest(HttpClient httpClient, HttpUriRequest httpRequest, HttpContext httpContext) {
            this.httpClient = httpClient;
            this.httpRequest = httpRequest;
            this.httpContext = httpContext;
        }

        @Override
        public HttpMethod getMethod() {
            // Reads the method back from the Apache request, so it always matches what
            // createHttpUriRequest built, for example PATCH for an HttpPatch.
            return HttpMethod.valueOf(httpRequest.getMethod());
        }

        @Override
        public URI getURI() {
            return httpRequest.getURI();
        }

        @Override
        protected ClientHttpResponse executeInternal(HttpHeaders headers, byte[] bufferedOutput) throws IOException {
            // Content-Length and Transfer-Encoding are set by HttpClient from the entity.
            headers.forEach((name, values) -> {
                // Names are compared ignoring case, so content-length is dropped too. Every other
                // header keeps all its values, each added as a separate header through addHeader.
                if (!HttpHeaders.CONTENT_LENGTH.equalsIgnoreCase(name) && !HttpHeaders.TRANSFER_ENCODING.equalsIgnoreCase(name)) {
                    values.forEach(value -> httpRequest.addHeader(name, value));
                }
            });
            // A body is attached only when the request type can carry one and the buffer is
            // non-empty: buffered bytes on a GET are not sent, and an empty POST goes out with no
            // entity at all.
            if (httpRequest instanceof HttpEntityEnclosingRequest entityEnclosingRequest && bufferedOutput.length > 0) {
                entityEnclosingRequest.setEntity(new ByteArrayEntity(bufferedOutput));
            }
            // Runs synchronously with the per-request context; the Apache request is handed to the
            // response wrapper so closeForcefully can abort it.
            return new HttpComponentsClient4HttpResponse(httpRequest, httpClient.execute(httpRequest, httpContext));
        }
    }
}
