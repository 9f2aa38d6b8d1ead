/*
 * Picks at most one top-bar message about the active license on each call and puts it under the
 * key "license". The message cannot be dismissed and is shown only to logged-in users. Checks run
 * in a fixed order: no license, past the lenient end date, failed validation, trial, then days
 * left against two configurable thresholds. The first match decides, and a license ending far
 * enough ahead adds nothing.
 */
package com.lordeTia.web.common;

import com.aspectworks.awf.messages.MessageLevel;
import com.lordeTia.licenseManager.api.LicenseData;
import com.lordeTia.licenseManager.api.LicenseType;
import com.lordeTia.licenseManager.verificator.LicenseValidationResult;
import com.lordeTia.service.license.LicenseService;
import com.lordeTia.util.DateUtils;
import com.lordeTia.util.context.BaseUrlProvider;
import com.lordeTia.web.common.StaticMessageInterceptor.TopBarMessage;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Days;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class LicenseMessageInterceptor implements MessageShowingInterceptor.Callback
{
    @Autowired
    private LicenseService licenseService;

    @Autowired
    private BaseUrlProvider baseUrlProvider;


    /**
     * Days before the end date at which an info message starts; the default is 15.
     */
    @Value("${lincese.days.expiration.info:15}")
    private int daysForInfoMessage;

    /**
     * Days before the end date at which the message becomes a warning; the default is 5.
     */
    @Value("${lincese.days.expiration.warning:5}")
    private int daysForWarningMessage;

    @Autowired
    private DateUtils dateUtils;

    @Override
    public void beforeProcessed(HttpServletRequest request, Map<String, TopBarMessage> messages) {
        LicenseData license = this.licenseService.getActiveLicenseData();
        LicenseValidationResult validationResult = this.licenseService.getActiveLicenseValidationResult();
        MessageLevel messageLevel = null;
        String message = null;
        Object[] messageArgs = null;

        boolean showMessage = false;

        if (license == null) {
            showMessage = true;
            messageLevel = MessageLevel.ERROR;
            message = "error.license.notfound";
            messageArgs = new Object[] { baseUrlProvider.getValue()  };
        } else {
            // Midnight of the current day in UTC, as epoch milliseconds, so the comparison ignores
            // the time of day.
            long startOfToday = new DateTime(dateUtils.getCurrentDate(), DateTimeZone.UTC)
                    .withTimeAtStartOfDay().toDate().getTime();
            long end = license.getActiveToLenient();

            // The license counts as expired only once today's start has passed the lenient end, so
            // the end day itself still passes.
            if (startOfToday > end) {
                showMessage = true;
                messageLevel = MessageLevel.ERROR;
                message = "error.license.outofdate";
                messageArgs = new Object[]{baseUrlProvider.getValue()  };
            } else if ((validationResult != null) && (!validationResult.isValid())) {
                showMessage = true;
                messageLevel = MessageLevel.ERROR;
                message = "error.license.isInvalid";
                messageArgs = new Object[]{baseUrlProvider.getValue()  };
            } else if (LicenseType.TRIAL == license.getType()) {
                showMessage = true;
                messageLevel = MessageLevel.WARN;
                message = "error.license.trial";
                messageArgs = new Object[] {
                        Days.daysBetween(new DateTime(startOfToday), new DateTime(end)).getDays() };
            } else {
                // With the defaults, an end 3 days away gives 3 < 5 and a WARN message, 10 days
                // gives an INFO message, and 20 days gives no message.
                int daysToEnd = Days.daysBetween(new DateTime(startOfToday), new DateTime(end)).getDays();
                if (daysToEnd < daysForWarningMessage) {
                    showMessage = true;
                    messageLevel = MessageLevel.WARN;
                    message = "error.license.endsoon";
                    messageArgs = new Object[] { daysToEnd };
                } else if (daysToEnd < daysForInfoMessage) {
                    showMessage = true;
                    message = "error.license.endsoon";
                    messageLevel = MessageLevel.INFO;
                    messageArgs = new Object[] { daysToEnd };
                }
            }
        }

        if (showMessage)
        {
            // Unlike the other top-bar messages, this one carries an explicit level and its
            // arguments.
            final TopBarMessage topBarMessage = new TopBarMessage( message, messageLevel, messageArgs);
            topBarMessage.setDismissAllowed(false);
            topBarMessage.setOnlyLoggedIn(true);
            messages.put("license", topBarMessage);
        }
    }
}
