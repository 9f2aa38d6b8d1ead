/*
 * Persists theme settings as user-defined properties through ConfigService, either from given
 * values or from configured defaults. Both methods write the same three keys, including a
 * timestamp in milliseconds since the epoch taken at save time.
 */
package com.lordeTia.service.themes;

import com.lordeTia.service.config.ConfigService;
import com.lordeTia.system.properties.PropertiesAccessor;

import java.util.Date;
import java.util.Properties;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ThemeServiceImpl implements ThemeService
{
    @Autowired
    private ConfigService configService;

    @Autowired
    private PropertiesAccessor propertiesAccessor;

    @Override
    public void createOrUpdateProperties(String themeColor, String logoAfterText)
    {
        Properties props = new Properties();
        // Properties.setProperty rejects null values with a NullPointerException, so both
        // arguments must be non-null.
        props.setProperty("lordeTia.theme.color", themeColor);
        props.setProperty("lordeTia.theme.afterLogoText", logoAfterText);
        props.setProperty("lordeTia.theme.timestamp", String.valueOf(new Date().getTime()));

        configService.createOrUpdatePropertiesUserDefined(props);
    }

    @Override
    public void restoreDefault()
    {
        Properties props = new Properties();
        props.put("lordeTia.theme.color", propertiesAccessor.getRequiredProperty("lordeTia.theme.color.default"));
        // Falls back to an empty string when no default after-logo text is configured.
        props.put("lordeTia.theme.afterLogoText", propertiesAccessor.getProperty("lordeTia.theme.afterLogoText.default", ""));
        props.put("lordeTia.theme.timestamp", new Date().getTime());

        configService.createOrUpdatePropertiesUserDefined(props);
    }
}
