/*
 * Exposes whether the query builder starts enabled, read from configuration and defaulting to true
 * when the property is unset.
 */
package com.lordeTia.web.synchronization.controllerSupport;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class GuiConfig {

    @Value("${lordeTia.queryBuilder.enabledByDefault:true}")
    private boolean queryBuilderEnabledByDefault;

    public boolean isQueryBuilderEnabledByDefault() {
        return queryBuilderEnabledByDefault;
    }
}
