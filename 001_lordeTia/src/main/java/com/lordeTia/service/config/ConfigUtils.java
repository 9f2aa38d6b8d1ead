/*
 * Answers whether stored configuration marks the setup wizard as finished.
 */
package com.lordeTia.service.config;

import com.lordeTia.domain.config.ConfigEntity;

public abstract class ConfigUtils
{
    private ConfigUtils()
    {
    }

    /**
     * False when the wizard.finished entry is absent; otherwise the entry's boolean value decides.
     */
    public static boolean wizardFinished(ConfigService configService)
    {
        ConfigEntity wizardFinished = configService.findPropertyByKey("wizard.finished");
        return wizardFinished != null && wizardFinished.getBooleanValue();
    }
}
