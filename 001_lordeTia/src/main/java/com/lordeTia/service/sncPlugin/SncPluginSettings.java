/*
 * Binds the plugin's on/off switch, its activity-log upload switch and the log size limit from
 * Spring properties.
 */
package com.lordeTia.service.sncPlugin;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class SncPluginSettings {

    @Value("${serviceNow.sncPlugin.active}")
    private boolean sncPluginActive;

    @Value("${serviceNow.sncPlugin.activityLogsUpload.active}")
    private boolean uploadActivityLogs;

    /**
     * Falls back to 3145728 bytes, which is 3 × 1024 × 1024, when the property is absent.
     */
    @Value("${serviceNow.sncPlugin.activityLogsUpload.maxSizeBytes:3145728}")
    private int activityLogMaxSizeBytes;

    public SncPluginSettings() {
    }

    /**
     * Sets only the two switches; an instance built this way outside Spring keeps a size limit of
     * zero.
     */
    public SncPluginSettings(boolean sncPluginActive, boolean uploadActivityLogs) {
        this.sncPluginActive = sncPluginActive;
        this.uploadActivityLogs = uploadActivityLogs;
    }

    public boolean isActive() {
        return sncPluginActive;
    }

    public boolean uploadActivityLogs() {
        return uploadActivityLogs;
    }

    public int activityLogMaxSizeBytes() {
        return activityLogMaxSizeBytes;
    }
}
