/*
 * Settings-page behaviour for ARCHIVE synchronizations, on top of the shared archive defaults.
 * Reference fields are limited to SYS_IDS or BOTH, the delete type defaults to NONE, and the
 * auto-schema-update control is removed.
 */
package com.lordeTia.web.synchronization.controllerSupport;

import com.lordeTia.domain.snow.BackupFormat;
import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.service.mirror.tasks.deletingStrategies.DeleteType;
import com.lordeTia.service.synchronization.task.ReferenceFieldType;

import java.util.List;
import java.util.Optional;

import org.springframework.stereotype.Component;

@Component
public class ControllerSupportForArchives extends ControllerSupportForAbstractArchives {

    @Override
    public List<ReferenceFieldType> getReferenceFieldTypes(BackupFormat backupFormat) {
        // Only these two options are offered. The control's state still comes from the parent
        // class, which depends on the existing synchronization.
        return List.of(ReferenceFieldType.SYS_IDS, ReferenceFieldType.BOTH);
    }

    @Override
    public Optional<DeleteType> getDefaultDeleteType(SnowEntityDefinitionType definitionType) {
        // NONE whatever type is passed in.
        return Optional.of(DeleteType.NONE);
    }

    @Override
    public String getAutoSchemaUpdateState(final BackupFormat backupFormat) {
        return "removed";
    }

    @Override
    public boolean supports(Object type) {
        return type == SnowEntityDefinitionType.ARCHIVE;
    }
}
