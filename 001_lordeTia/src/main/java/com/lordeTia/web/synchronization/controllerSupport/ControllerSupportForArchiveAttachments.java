/*
 * Settings-page behaviour for ARCHIVE_ATTACHMENT synchronizations. It keeps the archive defaults
 * for inherited columns and auto-schema options, but marks the auto-schema-update,
 * inherited-columns and reference-field controls "removed" and offers no reference field types.
 */
package com.lordeTia.web.synchronization.controllerSupport;

import com.lordeTia.domain.snow.BackupFormat;
import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.dto.snc.AbstractSncObject;
import com.lordeTia.service.synchronization.task.ReferenceFieldType;

import java.util.List;
import java.util.Optional;

import org.springframework.stereotype.Component;

@Component
public class ControllerSupportForArchiveAttachments extends ControllerSupportForAbstractArchives {

    @Override
    public String getAutoSchemaUpdateState(final BackupFormat backupFormat) {
        return "removed";
    }

    @Override
    public String getIncludeInheritedColumnsState(final BackupFormat backupFormat, final AbstractSncObject sncObject) {
        return "removed";
    }

    @Override
    public List<ReferenceFieldType> getReferenceFieldTypes(BackupFormat backupFormat) {
        // Empty, matching the removed reference-field control, so the page gets no options to
        // list.
        return List.of();
    }

    @Override
    public String getReferenceFieldTypeState(BackupFormat backupFormat, Optional<SynchronizationEntity> sync) {
        return "removed";
    }

    @Override
    public boolean supports(Object type) {
        // Identity comparison with the enum constant; any other type, null or a non-enum argument
        // gives false.
        return type == SnowEntityDefinitionType.ARCHIVE_ATTACHMENT;
    }
}
