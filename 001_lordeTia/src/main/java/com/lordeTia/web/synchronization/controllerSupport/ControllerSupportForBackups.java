/*
 * Settings-page behaviour for BACKUP synchronizations. The delete type defaults to AUDIT, and the
 * backup format control is enabled. Several controls depend on the chosen BackupFormat: XML makes
 * auto schema update, and an otherwise enabled inherited-columns control, read-only. The
 * reference-field control depends on whether the format is CSV.
 */
package com.lordeTia.web.synchronization.controllerSupport;

import com.lordeTia.domain.snow.BackupFormat;
import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.dto.snc.AbstractSncObject;
import com.lordeTia.service.mirror.tasks.deletingStrategies.DeleteType;
import com.lordeTia.web.AwfUtils;

import java.util.Optional;

import org.springframework.stereotype.Component;

@Component
public class ControllerSupportForBackups extends AbstractControllerSupport {
    @Override
    public Optional<DeleteType> getDefaultDeleteType(final SnowEntityDefinitionType snowEntityDefinitionType) {
        return Optional.of(DeleteType.AUDIT);
    }

    @Override
    public String getAutoSchemaUpdateState(final BackupFormat backupFormat) {
        // Any format other than XML, including null, gets the base "enabled".
        if (backupFormat == BackupFormat.XML) {
            return "readonly";
        } else {
            return super.getAutoSchemaUpdateState(backupFormat);
        }
    }

    @Override
    public String getReferenceFieldTypeState(final BackupFormat backupFormat, final Optional<SynchronizationEntity> sync) {
        // Only whether the format is CSV is passed on; the existing synchronization plays no part
        // here.
        return AwfUtils.getEnabledOrRemovedState(backupFormat == BackupFormat.CSV);
    }

    @Override
    public String getIncludeInheritedColumnsState(final BackupFormat backupFormat, final AbstractSncObject sncObject) {
        // The base state is computed first so that a "hidden" result, e.g. for a table without a
        // parent, is kept as it is. Only "enabled" is turned into "readonly" for XML.
        final String state = super.getIncludeInheritedColumnsState(backupFormat, sncObject);
        if (backupFormat == BackupFormat.XML && "enabled".equals(state)) {
            return "readonly";
        } else {
            return state;
        }
    }

    @Override
    protected String getBackupFormatState() {
        return "enabled";
    }

    @Override
    public boolean supports(Object type) {
        return type == SnowEntityDefinitionType.BACKUP;
    }
}
