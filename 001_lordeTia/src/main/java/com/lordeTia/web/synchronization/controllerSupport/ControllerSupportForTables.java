/*
 * Settings-page behaviour for TABLE synchronizations, using every AbstractControllerSupport
 * default unchanged.
 */
package com.lordeTia.web.synchronization.controllerSupport;

import com.lordeTia.domain.snow.SnowEntityDefinitionType;

import org.springframework.stereotype.Component;

@Component
public class ControllerSupportForTables extends AbstractControllerSupport {

    @Override
    public boolean supports(Object type) {
        return type == SnowEntityDefinitionType.TABLE;
    }
}
