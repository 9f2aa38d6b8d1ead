/*
 * Adds a dismissible top-bar warning for logged-in users when a plugin availability test fails and
 * the user has no dismissal cookie. The callback runs for each request it is invoked on. Every
 * exception from the cookie read or the availability test is caught and logged, so the page still
 * renders, just without the warning.
 */
package com.lordeTia.web.common;

import com.lordeTia.util.context.BaseUrlProvider;
import com.lordeTia.util.servlet.CookiesUtils;
import com.lordeTia.ws.SncAggregatePluginTester;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/*
 * It checks whether plugin is installed each time when user displays the page,
 * unless the message was dismissed (cookie is set).
 */
@Component
public class AggregatePluginMessageInterceptorCallback implements MessageShowingInterceptor.Callback {

    private static final Logger logger = LoggerFactory.getLogger(AggregatePluginMessageInterceptorCallback.class);

    /**
     * One string serves as the cookie name, the message name and the message's key in the map.
     */
    public static final String COOKIE_NAME = "aggregatePlugin";

    private final SncAggregatePluginTester sncAggregatePluginTester;
    private final BaseUrlProvider baseUrlProvider;


    @Autowired
    public AggregatePluginMessageInterceptorCallback(SncAggregatePluginTester sncAggregatePluginTester, BaseUrlProvider baseUrlProvider) {
        this.sncAggregatePluginTester = sncAggregatePluginTester;
        this.baseUrlProvider = baseUrlProvider;
    }


    @Override
    public void beforeProcessed(HttpServletRequest request, Map<String, StaticMessageInterceptor.TopBarMessage> messages) {
        this.runWithoutExceptions(() -> {
            this.beforeProcessedInternal(request, messages);
        });
    }


    public void beforeProcessedInternal(HttpServletRequest request, Map<String, StaticMessageInterceptor.TopBarMessage> messages) {
        boolean cookieIsSet = CookiesUtils.isSet(COOKIE_NAME, request);

        // The cookie is checked first, so once the message is dismissed the && short-circuits and
        // the availability test is not called.
        if ( !cookieIsSet && !sncAggregatePluginTester.isAvailable() ) {
            // The message argument is the base URL joined with a help-page path and anchor.
            StaticMessageInterceptor.TopBarMessage topBarMessage =
                    new StaticMessageInterceptor.TopBarMessage("application.aggregatePlugin.warning",
                            this.baseUrlProvider.getValue() + "/help/AdministratorGuide.html#servicenow-requirements-plugins");
            topBarMessage.setName(COOKIE_NAME);
            topBarMessage.setDismissAllowed(true);
            // The dismissal period is one day, given in milliseconds.
            topBarMessage.setDismissedForMillis(StaticMessageInterceptor.TopBarMessage.DAY_IN_MILLIS);
            topBarMessage.setOnlyLoggedIn(true);
            messages.put(COOKIE_NAME, topBarMessage);
        }
    }


    /**
     * Catches Exception, so any runtime failure from the check is logged as a warning instead of
     * breaking the request.
     */
    private void runWithoutExceptions(Runnable runnable) {
        try {
            runnable.run();
        }
        catch(Exception e) {
            logger.warn("Failed to get information about availability of Aggregate plugin.", e);
        }
    }

}
