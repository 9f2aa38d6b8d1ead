/*
 * Puts Spring Security's saved-request success handler, URL failure handler and URL logout handler
 * behind one object, configured once through the Builder. Each event informs the optional callback
 * and delegates the redirect to the matching Spring handler. On login success and on logout the
 * callback runs before the redirect. On failure it runs after the failure handler has redirected
 * and stored the exception.
 */
package com.lordeTia.auth.provider.saml.spi;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.authentication.AuthenticationFailureHandler;
import org.springframework.security.web.authentication.AuthenticationSuccessHandler;
import org.springframework.security.web.authentication.SavedRequestAwareAuthenticationSuccessHandler;
import org.springframework.security.web.authentication.SimpleUrlAuthenticationFailureHandler;
import org.springframework.security.web.authentication.logout.LogoutSuccessHandler;
import org.springframework.security.web.authentication.logout.SimpleUrlLogoutSuccessHandler;
import org.springframework.security.web.savedrequest.RequestCache;

/**
 * Ends SSO log-in and log-out: tells the callback and redirects. After a log-in the user goes to
 * the page requested before it (from the request cache) or to the login success URL; after a
 * failed log-in to the login failure URL, with the exception in the session; after log-out to the
 * logout success URL.
 */
public class LoginLogoutHandler implements AuthenticationSuccessHandler, AuthenticationFailureHandler, LogoutSuccessHandler {

    private final String logoutFailureUrl;

    /**
     * Optional; every handler method checks it for null before calling it.
     */
    private final LoginLogoutCallback loginLogoutCallback;

    /**
     * Redirects to the saved request when the cache holds one, otherwise to the default target set
     * from the builder.
     */
    private final SavedRequestAwareAuthenticationSuccessHandler successHandler = new SavedRequestAwareAuthenticationSuccessHandler();

    /**
     * Built in the constructor because its failure URL is a constructor argument; by default it
     * redirects and stores the exception in the session.
     */
    private final SimpleUrlAuthenticationFailureHandler failureHandler;

    private final SimpleUrlLogoutSuccessHandler logoutSuccessHandler = new SimpleUrlLogoutSuccessHandler();

    private LoginLogoutHandler(Builder builder) {
        this.logoutFailureUrl = builder.logoutFailureUrl;
        this.loginLogoutCallback = builder.loginLogoutCallback;
        successHandler.setDefaultTargetUrl(builder.loginSuccessUrl);
        // Without a cache from the builder, the success handler keeps its own default,
        // session-based request cache.
        if (builder.requestCache != null) {
            successHandler.setRequestCache(builder.requestCache);
        }
        failureHandler = new SimpleUrlAuthenticationFailureHandler(builder.loginFailureUrl);
        logoutSuccessHandler.setDefaultTargetUrl(builder.logoutSuccessUrl);
    }

    /**
     * @return where a failed single logout sends the user
     */
    public String getLogoutFailureUrl() {
        return logoutFailureUrl;
    }

    @Override
    public void onAuthenticationSuccess(HttpServletRequest request, HttpServletResponse response, Authentication authentication) throws IOException, ServletException {
        // The callback runs before any redirect is written, so the response is still uncommitted
        // when it is called.
        if (loginLogoutCallback != null) {
            loginLogoutCallback.afterLoginSuccess();
        }
        successHandler.onAuthenticationSuccess(request, response, authentication);
    }

    @Override
    public void onAuthenticationFailure(HttpServletRequest request, HttpServletResponse response, AuthenticationException exception) throws IOException, ServletException {
        // Failure handling comes first, so the exception is already in the session when the
        // callback runs.
        failureHandler.onAuthenticationFailure(request, response, exception);
        if (loginLogoutCallback != null) {
            loginLogoutCallback.afterLoginFailure(request, exception);
        }
    }

    @Override
    public void onLogoutSuccess(HttpServletRequest request, HttpServletResponse response, Authentication authentication) throws IOException, ServletException {
        // Called with the authentication of the user being logged out, before the redirect is
        // sent.
        if (loginLogoutCallback != null) {
            loginLogoutCallback.afterLogoutSuccess(authentication);
        }
        logoutSuccessHandler.onLogoutSuccess(request, response, authentication);
    }

    /**
     * Fluent builder: each setter returns the builder itself, and unset values keep the defaults
     * below. Each build call produces a new, independent handler.
     */
    public static class Builder {
        private String loginSuccessUrl = "/";
        private String loginFailureUrl = "/login";
        private String logoutSuccessUrl = "/";
        private String logoutFailureUrl = "/login";
        /**
         * Null keeps the success handler's own request cache.
         */
        private RequestCache requestCache;
        private LoginLogoutCallback loginLogoutCallback;

        public Builder setLoginSuccessUrl(String loginSuccessUrl) {
            this.loginSuccessUrl = loginSuccessUrl;
            return this;
        }

        public Builder setLoginFailureUrl(String loginFailureUrl) {
            this.loginFailureUrl = loginFailureUrl;
            return this;
        }

        public Builder setLogoutSuccessUrl(String logoutSuccessUrl) {
            this.logoutSuccessUrl = logoutSuccessUrl;
            return this;
        }

        public Builder setLogoutFailureUrl(String logoutFailureUrl) {
            this.logoutFailureUrl = logoutFailureUrl;
            return this;
        }

        public Builder setRequestCache(RequestCache requestCache) {
            this.requestCache = requestCache;
            return this;
        }

        public Builder setLoginLogoutCallback(LoginLogoutCallback loginLogoutCallback) {
            this.loginLogoutCallback = loginLogoutCallback;
            return this;
        }

        public LoginLogoutHandler build() {
            return new LoginLogoutHandler(this);
        }
    }
}
