package com.lordeTia.ws.httpclient;

/**
 * The User-Agent header value sent to ServiceNow, from serviceNow.httpMessageSender.userAgentHeader.
 * A blank setting gives a null value, so the HTTP client sends its own default agent.
 */
public class UserAgentHeader {

    private final String value;

    public UserAgentHeader(String value) {
        this.value = (value == null || value.isBlank()) ? null : value.trim();
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
