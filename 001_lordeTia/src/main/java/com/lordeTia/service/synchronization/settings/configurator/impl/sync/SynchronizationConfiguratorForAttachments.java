/*
 * Configures attachment synchronizations with the common steps, plus one extra. The attachment
 * entity's local directory is set to the synchronization name passed through
 * FileSystemUtils.sanitizeFilename.
 */
package com.lordeTia.service.synchronization.settings.configurator.impl.sync;

import com.lordeTia.domain.snow.SnowAttachmentEntity;
import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.util.FileSystemUtils;
import com.lordeTia.web.synchronization.form.SynchronizationSettingsForm;

import org.springframework.stereotype.Component;

@Component
public class SynchronizationConfiguratorForAttachments extends AbstractSynchronizationConfigurator {

    @Override
    protected void fillObjectSpecificFields(SynchronizationEntity sync, SynchronizationSettingsForm settings) {
        // The cast throws ClassCastException unless the entity's snow object is an attachment
        // entity.
        SnowAttachmentEntity snowAttachmentEntity = (SnowAttachmentEntity) sync.getSnowObject();
        snowAttachmentEntity.setLocalDir(FileSystemUtils.sanitizeFilename(settings.getSynchronizationName()));
    }

    @Override
    protected SnowEntityDefinitionType getSupportedType() {
        return SnowEntityDefinitionType.ATTACHMENT;
    }

}
