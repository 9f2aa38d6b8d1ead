/*
 * Configures backup attachment synchronizations. It stores the form's retention period on the
 * backup attachment entity and fixes the delete type, whatever the form requested.
 */
package com.lordeTia.service.synchronization.settings.configurator.impl.sync;

import com.lordeTia.domain.snow.SnowBackupAttachmentEntity;
import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.service.mirror.tasks.deletingStrategies.DeleteType;
import com.lordeTia.web.synchronization.form.SynchronizationSettingsForm;

import org.springframework.stereotype.Component;

@Component
public class SynchronizationConfiguratorForBackupAttachments extends AbstractSynchronizationConfigurator {

    @Override
    protected void fillObjectSpecificFields(SynchronizationEntity sync, SynchronizationSettingsForm settings) {
        (( SnowBackupAttachmentEntity) sync.getSnowObject()).setRetentionPeriod(settings.getRetentionPeriod());
        // Overrides the delete type taken from the form earlier in configure, so these
        // synchronizations always end with NONE.
        sync.setDeleteType(DeleteType.NONE);
        super.fillObjectSpecificFields(sync, settings);
    }

    @Override
    protected SnowEntityDefinitionType getSupportedType() {
        return SnowEntityDefinitionType.BACKUP_ATTACHMENT;
    }

}
