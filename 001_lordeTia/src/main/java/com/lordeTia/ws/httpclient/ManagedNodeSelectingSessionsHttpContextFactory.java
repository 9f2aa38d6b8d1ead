/*
 * Builds the per-request HttpContext: each call picks a user session from a UserSessionSelector
 * and copies that session's credentials provider, auth cache and cookie store into the context.
 * The selection is stored under SELECTED_USER_SESSION_KEY, and the returned
 * UserSessionReleasingCloseableHttpContext reads it back in close, hands it to the selector's
 * release and stores the result under USER_SESSION_RELEASE_KEY. Every created context must
 * therefore be closed once, for example by a client that closes closeable contexts after
 * execution, or the session stays selected.
 */
package com.lordeTia.ws.httpclient;

import com.lordeTia.ws.httpclient.cookie_store.CookieLogger;

import java.net.URI;
import java.util.Objects;
import java.util.Optional;

import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;

public class ManagedNodeSelectingSessionsHttpContextFactory implements HttpContextFactory {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Keys are prefixed with the simple class name, giving names that differ from other attributes
     * in the same context.
     */
    public static final String SELECTED_USER_SESSION_KEY = ManagedNodeSelectingSessionsHttpContextFactory.class.getSimpleName() + ".SNCUserSession";
    public static final String USER_SESSION_RELEASE_KEY = ManagedNodeSelectingSessionsHttpContextFactory.class.getSimpleName() + ".userSessionRelease";

    private final CookieLogger cookieLogger;

    private final UserSessionSelector userSessionSelector;

    /**
     * When present, a request whose URI string equals this value gets an empty cookie store
     * instead of the session's cookies.
     */
    private final Optional<String> oAuthTokenUrl;

    public ManagedNodeSelectingSessionsHttpContextFactory(UserSessionSelector userSessionSelector, CookieLogger cookieLogger, Optional<String> oAuthTokenUrl) {
        Assert.notNull(userSessionSelector, "UserSessionSelector must not be null.");
        this.userSessionSelector = userSessionSelector;
        this.cookieLogger = cookieLogger;
        this.oAuthTokenUrl = oAuthTokenUrl;
    }

    public HttpContext create(final URI uri) {
        CloseableHttpContext context = new BasicCloseableHttpContext(new BasicHttpContext());

        // adapt wraps the same context, so attributes set through clientContext are stored in
        // context and seen later by close.
        HttpClientContext clientContext = HttpClientContext.adapt(context);

        // Each call takes one session from the selector; it stays held until close releases it.
        UserSessionSelection userSessionSelection = userSessionSelector.select();


        // User: Authorization
        clientContext.setAttribute(SELECTED_USER_SESSION_KEY, userSessionSelection);
        clientContext.setCredentialsProvider(userSessionSelection.getUserSessionContext().getCredentialsProvider());
        // The auth cache is optional; without one the context's auth cache is left unset.
        if(userSessionSelection.getUserSessionContext().getAuthCache() != null) {
            clientContext.setAuthCache(userSessionSelection.getUserSessionContext().getAuthCache());
        }

        // OAuth2: In case oauth token url, don't use jsessionid
        if( uri != null && oAuthTokenUrl.isPresent() && Objects.equals(uri.toString(), oAuthTokenUrl.get())){
            clientContext.setCookieStore(new BasicCookieStore());
        }else{
            clientContext.setCookieStore(userSessionSelection.getUserSessionContext().getCookieStore());
        }

        cookieLogger.log(clientContext.getCookieStore());

        // Wrapping the same context keeps the selection attribute visible to close.
        return new UserSessionReleasingCloseableHttpContext(context);
    }

    public class UserSessionReleasingCloseableHttpContext extends BasicCloseableHttpContext {
        private final HttpContext httpContext;

        public UserSessionReleasingCloseableHttpContext(HttpContext httpContext) {
            super(httpContext);
            this.httpContext = httpContext;
        }

        /**
         * Does nothing for a null wrapped context; when no selection attribute is found, only a
         * warning is logged and nothing is released.
         */
        public void close() {
            if(httpContext == null) {
                return;
            }

            final UserSessionSelection userSessionSelection = (UserSessionSelection) httpContext.getAttribute(SELECTED_USER_SESSION_KEY);

            if(userSessionSelection != null) {
                // The release result stays in the context, so code still holding the context can
                // read it after close.
                UserSessionRelease userSessionRelease = userSessionSelector.release(userSessionSelection);
                httpContext.setAttribute(USER_SESSION_RELEASE_KEY, userSessionRelease);
            } else
                logger.warn("No user session selection found in HttpContext!");
        }
    }
}
