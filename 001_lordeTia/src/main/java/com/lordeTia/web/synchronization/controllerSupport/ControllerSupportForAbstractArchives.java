/*
 * Shared settings-page behaviour for both archive kinds. Inherited columns are included by
 * default, auto schema update offers only ENABLED_WITHOUT_TRUNCATION, and the reference-field
 * control depends on the existing synchronization.
 */
package com.lordeTia.web.synchronization.controllerSupport;

import com.lordeTia.domain.snow.BackupFormat;
import com.lordeTia.domain.synchronization.AutoSchemaUpdate;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.service.synchronization.task.ReferenceFieldType;
import com.lordeTia.web.AwfUtils;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

public abstract class ControllerSupportForAbstractArchives extends AbstractControllerSupport {

    @Override
    public boolean getDefaultIncludeInheritedColumns() {
        return true;
    }

    @Override
    public List<AutoSchemaUpdate> getAutoSchemaUpdateOptions() {
        return Collections.singletonList(AutoSchemaUpdate.ENABLED_WITHOUT_TRUNCATION);
    }

    @Override
    public String getReferenceFieldTypeState(BackupFormat backupFormat, Optional<SynchronizationEntity> sync) {
        // For an existing synchronization, whether its reference field type is not BOTH is passed
        // to getEnabledOrReadonlyState. A new one (sync empty) falls back to the base class, which
        // returns "enabled".
        return sync
            .map(
                it -> AwfUtils.getEnabledOrReadonlyState(it.getReferenceFieldType() != ReferenceFieldType.BOTH)
            )
            .orElseGet(() -> super.getReferenceFieldTypeState(backupFormat, sync))
            ;
    }
}
