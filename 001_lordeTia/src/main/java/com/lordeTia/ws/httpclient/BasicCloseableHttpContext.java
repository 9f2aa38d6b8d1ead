package com.lordeTia.ws.httpclient;

import java.io.IOException;

import org.apache.http.protocol.HttpContext;

/**
 * A closeable view of an HttpContext: every attribute is read from and written to the wrapped
 * context. Closing does nothing here; subclasses release what the request held.
 */
public class BasicCloseableHttpContext implements CloseableHttpContext {

    private final HttpContext context;

    public BasicCloseableHttpContext(HttpContext context) {
        this.context = context;
    }

    @Override
    public Object getAttribute(String id) {
        return context.getAttribute(id);
    }

    @Override
    public void setAttribute(String id, Object obj) {
        context.setAttribute(id, obj);
    }

    @Override
    public Object removeAttribute(String id) {
        return context.removeAttribute(id);
    }

    @Override
    public void close() throws IOException {
        // nothing to release
    }
}
