package com.lordeTia.ws.httpclient;

import com.lordeTia.ws.impl.soap.ResponseBodyCharReplacement;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.protocol.HttpContext;
import org.springframework.ws.transport.http.HttpComponentsConnection;

/**
 * SOAP connection over Apache HttpClient 4 that sends through the given context (the user session
 * of the request) and, when the replacement is enabled, removes the configured invalid XML
 * characters from the response body before it is parsed.
 */
public class LordeTiaHttpComponentsConnection extends HttpComponentsConnection {

    private final ResponseBodyCharReplacement responseBodyCharReplacement;

    /**
     * Set once a gzip body has been inflated here, so it is not inflated a second time.
     */
    private boolean bodyInflated;

    public LordeTiaHttpComponentsConnection(HttpClient httpClient, HttpPost httpPost, HttpContext httpContext,
                                            ResponseBodyCharReplacement responseBodyCharReplacement) {
        super(httpClient, httpPost, httpContext);
        this.responseBodyCharReplacement = responseBodyCharReplacement;
    }

    @Override
    protected InputStream getRawResponseInputStream() throws IOException {
        InputStream raw = super.getRawResponseInputStream();
        if (raw == null || responseBodyCharReplacement == null || !responseBodyCharReplacement.isEnabled()) {
            return raw;
        }

        boolean gzip = super.isGzipResponse();
        Charset charset = getResponseCharset();
        String body;
        try (InputStream in = gzip ? new GZIPInputStream(raw) : raw) {
            body = new String(in.readAllBytes(), charset);
        }
        bodyInflated = gzip;
        return new ByteArrayInputStream(responseBodyCharReplacement.replace(body).getBytes(charset));
    }

    @Override
    protected boolean isGzipResponse() throws IOException {
        return !bodyInflated && super.isGzipResponse();
    }

    private Charset getResponseCharset() {
        HttpEntity entity = getHttpResponse() != null ? getHttpResponse().getEntity() : null;
        Charset charset = entity != null ? ContentType.getOrDefault(entity).getCharset() : null;
        return charset != null ? charset : StandardCharsets.UTF_8;
    }
}
