package com.lordeTia.security.sso;

/**
 * Options of the Web SSO profile. Unset values take the defaults below.
 */
public class WebSSOProfileOptions {

    /**
     * Allowed clock difference to the identity provider, in seconds.
     */
    public static final int DEFAULT_RESPONSE_SKEW = 60;

    /**
     * Maximum age of an assertion, in seconds.
     */
    public static final int DEFAULT_MAX_ASSERTION_TIME = 3000;

    private final Integer responseSkew;

    private final Integer maxAssertionTime;

    private final Boolean forceAuthn;

    public WebSSOProfileOptions(Integer responseSkew, Integer maxAssertionTime, Boolean forceAuthn) {
        this.responseSkew = responseSkew;
        this.maxAssertionTime = maxAssertionTime;
        this.forceAuthn = forceAuthn;
    }

    public int getResponseSkew() {
        return responseSkew != null ? responseSkew : DEFAULT_RESPONSE_SKEW;
    }

    public int getMaxAssertionTime() {
        return maxAssertionTime != null ? maxAssertionTime : DEFAULT_MAX_ASSERTION_TIME;
    }

    public boolean isForceAuthn() {
        return Boolean.TRUE.equals(forceAuthn);
    }
}
