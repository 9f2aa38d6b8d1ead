/*
 * Spring component that, when a debug property is switched on, reports which routing and
 * load-balancer cookies are present in a cookie store. Only cookie names are logged, never their
 * values.
 */
package com.lordeTia.ws.httpclient.cookie_store;

import com.lordeTia.service.logging.TaskLogger;

import java.util.List;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Utility class used to debug Glide cookies.
 */
@Component
public class CookieLogger {

    /**
     * Defaults to false when the property is absent, which makes log return at once without
     * touching the store.
     */
    @Value("${serviceNow.httpMessageSender.debugAuthorization:false}")
    private boolean enabled;
    @Autowired
    private TaskLogger taskLogger;
    
    public void log(final CookieStore cookieStore) {
        if (!enabled) {
            return;
        }
        try {
            if (cookieStore == null) {
                taskLogger.log("Cookie store is null.", getClass());
            } else {
                final List<Cookie> cookies = cookieStore.getCookies();
                for (final Cookie cookie : cookies) {
                    // Matches glide_user_route exactly and any name starting with
                    // bigipserverpool_, both without regard to case; every other cookie is skipped
                    // silently.
                    if ("glide_user_route".equalsIgnoreCase(cookie.getName()) ||
                            cookie.getName().toLowerCase().startsWith("bigipserverpool_")) {
                        taskLogger.log("Cookie is present: %s.", cookie.getName(), getClass());
                    }
                }
            }
        } catch (final Exception e) {
            // Exceptions thrown while reading cookies are logged here and do not reach the caller,
            // so a debugging aid cannot break the request that called it.
            taskLogger.logTrace("Failed to log cookies.", getClass());
            taskLogger.logStackTrace(e);
        }
    }
}
