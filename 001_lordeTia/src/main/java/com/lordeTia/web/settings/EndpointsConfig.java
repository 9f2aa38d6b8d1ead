/*
 * Holds the lordeTia.endpoints.field.showUseConnectionString setting, which Spring injects and
 * which is false when the property is absent.
 */
package com.lordeTia.web.settings;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class EndpointsConfig {

    @Value("${lordeTia.endpoints.field.showUseConnectionString:false}")
    private boolean showUseConnectionString;

    public boolean isShowUseConnectionString() {
        return showUseConnectionString;
    }
}
