/*
 * Checks that the interceptor logs a request whose response failed, and masks its secrets while
 * doing so. A 401 answer to an OAuth token POST is passed in, and the request reaches the
 * interceptor only through the HttpClientContext attribute. The MirrorJobDataHolder is filled for
 * the call and emptied in finally. The single log call is captured, and its text must show the
 * username while client_secret and password appear only as asterisks.
 */
package com.lordeTia.ws.httpclient.impl;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;

import com.lordeTia.domain.synchronization.options.LogLevel;
import com.lordeTia.service.logging.TaskLogger;
import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.MirrorJobDataHolder;

import org.apache.http.HttpVersion;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;
import org.apache.http.message.BasicHttpResponse;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;

class FailingRequestLoggingRequestInterceptorTest {

    @Test
    void failedTokenRequestIsLoggedWithItsSecretsMasked() throws Exception {
        TaskLogger taskLogger = mock(TaskLogger.class);
        MirrorJobDataHolder holder = new MirrorJobDataHolder();
        holder.set(new MirrorJobData());
        // Logging on, errors only, minimum level INFO and no response body; with these settings
        // the 401 response is expected to be logged.
        HttpCommunicationLoggerConfig config = new HttpCommunicationLoggerConfig() {
            public boolean enabled() { return true; }
            public boolean logResponseBody() { return false; }
            public boolean logOnlyErrors() { return true; }
            public LogLevel minLogLevel() { return LogLevel.INFO; }
        };
        BasicHttpEntityEnclosingRequest request = new BasicHttpEntityEnclosingRequest("POST", "/oauth_token.do");
        // A form-encoded token request holding two secret values next to a username that must stay
        // readable.
        request.setEntity(new StringEntity("grant_type=password&client_id=app&client_secret=s3cret&username=admin&password=pa55"));
        HttpClientContext context = HttpClientContext.create();
        // The interceptor works on the response, so it can find the request only through this
        // context attribute.
        context.setAttribute(HttpClientContext.HTTP_REQUEST, request);
        try {
            new FailingRequestLoggingRequestInterceptor(taskLogger, holder, config)
                    .process(new BasicHttpResponse(HttpVersion.HTTP_1_1, 401, "Unauthorized"), context);
        } finally {
            // The job data is removed even if process throws.
            holder.remove();
        }

        ArgumentCaptor<Object> logged = ArgumentCaptor.forClass(Object.class);
        // Exactly one log call with the "%s" format is expected; its second argument is captured
        // and its toString is the text checked below.
        verify(taskLogger).log(eq("%s"), logged.capture(), any());
        String text = logged.getValue().toString();
        assertTrue(text.contains("client_secret=*****") && text.contains("password=*****") && text.contains("username=admin"), text);
        // The raw values must be absent everywhere in the text, not only masked at the first place
        // they appear.
        assertFalse(text.contains("s3cret") || text.contains("pa55"), text);
    }
}
