/*
 * Builds a readable status text for the plugin from its settings, the shared retry interval and a
 * flag that is set when an activity log upload fails. getInfo reports whether the plugin is
 * enabled, then ok, warning or error. While a retry is running, it also adds the stop time and the
 * next-attempt time in the server timezone.
 */
package com.lordeTia.service.sncPlugin;

import com.lordeTia.util.DateUtils;
import com.lordeTia.util.SncDateHelper;
import com.lordeTia.util.TimezoneUtils;

import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SncPluginMonitor {

    @Autowired
    private SncPluginSettings sncPluginSettings;

    @Autowired
    private RetryInterval retryInterval;

    @Autowired
    private SncDateHelper sncDateHelper;

    /** Set once an upload of an activity log file has failed. */
    private volatile boolean attachmentUploadOccurred = false;

    public boolean isEnabled() {
        return sncPluginSettings.isActive();
    }

    public String getInfo() {
        StringBuilder sb = new StringBuilder();
        sb.append("Enabled: ").append(sncPluginSettings.isActive() ? "yes" : "no");
        if (sncPluginSettings.isActive()) {
            sb.append("\n");
            sb.append("Upload of activity log files: ")
                    .append(sncPluginSettings.uploadActivityLogs() ? "enabled" : "disabled");
            sb.append("\n");
            sb.append("Status: ");
            // Retrying takes precedence, so the failed-attachment warning appears only when no
            // retry period is active. This class only ever sets the flag to true, so once set the
            // warning stays.
            if (!retryInterval.isRetrying() && attachmentUploadOccurred) {
                sb.append("warning (Upload of synchronization settings and synchronization runs works. "
                        + "However, we failed to upload some of the activity log files).");
            } else if (!retryInterval.isRetrying()) {
                sb.append("ok");
            } else {
                sb.append("Error: Upload is temporarily stopped due to a failure.");
                if (retryInterval.getRetryStartedAt() != null) {
                    sb.append(" Stopped since: ")
                            .append(sncDateHelper.formatDate(retryInterval.getRetryStartedAt(),
                                    TimezoneUtils.getServerTimezone())).append(" ")
                            .append(TimezoneUtils.getServerTimezone().getID())
                            .append(".");
                }

                // The next attempt is the last attempt plus the waiting minutes converted to
                // seconds. For example, a 10-minute wait becomes 600 seconds, so a last attempt at
                // 12:00:00 gives 12:10:00.
                if (retryInterval.getRetryLastAttemptAt() != null && retryInterval.getRetryWaitingForMinutes() != null) {
                    Date nextAttempt = DateUtils.addSeconds(
                            retryInterval.getRetryLastAttemptAt(), retryInterval.getRetryWaitingForMinutes().intValue() * 60);
                    sb.append(" Next upload attempt: ")
                            .append(sncDateHelper.formatDate(nextAttempt, TimezoneUtils.getServerTimezone())).append(" ")
                            .append(TimezoneUtils.getServerTimezone().getID())
                            .append(".");
                }
            }
        }
        return sb.toString();
    }

    /**
     * Writes the volatile flag, so a status built on another thread sees the change.
     */
    public void reportFailedAttachmentUpload() {
        this.attachmentUploadOccurred = true;
    }
}
