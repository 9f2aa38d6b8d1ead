/*
 * Settings-page behaviour for VIEW synchronizations. The delete type defaults to NONE, and the
 * inherited-columns control is always hidden. Every other setting keeps the
 * AbstractControllerSupport default.
 */
package com.lordeTia.web.synchronization.controllerSupport;

import com.lordeTia.domain.snow.BackupFormat;
import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.dto.snc.AbstractSncObject;
import com.lordeTia.service.mirror.tasks.deletingStrategies.DeleteType;

import java.util.Optional;

import org.springframework.stereotype.Component;

@Component
public class ControllerSupportForViews extends AbstractControllerSupport {

    @Override
    public Optional<DeleteType> getDefaultDeleteType(final SnowEntityDefinitionType snowEntityDefinitionType) {
        // NONE whatever type is passed in.
        return Optional.of(DeleteType.NONE);
    }

    @Override
    public String getIncludeInheritedColumnsState(final BackupFormat backupFormat, final AbstractSncObject sncObject) {
        // "hidden" regardless of format or object, so the parent-table check in the base class
        // never runs for views.
        return "hidden";
    }

    @Override
    public boolean supports(Object type) {
        return type == SnowEntityDefinitionType.VIEW;
    }
}
