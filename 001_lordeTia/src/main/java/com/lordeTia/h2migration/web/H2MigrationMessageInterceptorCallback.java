/*
 * Adds a dismissible top-bar recommendation to the outgoing messages map, but only when the
 * configured database type matches H2, no h2Migration cookie is present on the request, and the
 * active license is not a trial. The checks run in that order, so the license service is consulted
 * only after the two request-local tests pass. The message is built with the base URL, is shown
 * only to logged-in users and can be dismissed.
 */
package com.lordeTia.h2migration.web;

import com.lordeTia.database.DatabaseType;
import com.lordeTia.licenseManager.api.LicenseType;
import com.lordeTia.service.license.LicenseService;
import com.lordeTia.util.context.BaseUrlProvider;
import com.lordeTia.util.servlet.CookiesUtils;
import com.lordeTia.web.common.MessageShowingInterceptor;
import com.lordeTia.web.common.StaticMessageInterceptor;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class H2MigrationMessageInterceptorCallback implements MessageShowingInterceptor.Callback {

    /**
     * Used as the cookie name checked on the request, as the message name and as the map key, so
     * all three stay tied to one string.
     */
    public static final String COOKIE_NAME = "h2Migration";

    @Value("${config.db.type}")
    private String configDbType;

    @Autowired
    private LicenseService licenseService;

    @Autowired
    private BaseUrlProvider baseUrlProvider;

    @Override
    public void beforeProcessed(HttpServletRequest request, Map<String, StaticMessageInterceptor.TopBarMessage> messages) {
        if (!DatabaseType.H2.matches(configDbType)) {
            // The banner recommending a migration is only shown on H2 DB.
            return;
        }

        if (CookiesUtils.isSet(COOKIE_NAME, request)) {
            // For a particular admin, the banner has already been hidden.
            return;
        }
        LicenseType currentLicenseType = licenseService.getActiveLicenseType();
        if (currentLicenseType == LicenseType.TRIAL) {
            // Trial installations don't see this message.
            return;
        }

        StaticMessageInterceptor.TopBarMessage message = new StaticMessageInterceptor.TopBarMessage("h2Migration.pluginBar.recommendation", baseUrlProvider.getValue());
        message.setName(COOKIE_NAME);
        message.setDismissAllowed(true);
        message.setDismissedForMillis(30L * StaticMessageInterceptor.TopBarMessage.DAY_IN_MILLIS); // message will reappear after 30 days
        message.setOnlyLoggedIn(true);
        // Map.put replaces any message already stored under this key, so each call leaves at most
        // one such recommendation in the map.
        messages.put(COOKIE_NAME, message);
    }
}
