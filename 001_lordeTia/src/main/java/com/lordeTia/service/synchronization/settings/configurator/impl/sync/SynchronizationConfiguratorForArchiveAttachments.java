/*
 * Configures archive attachment synchronizations with the common steps, plus one extra. The snow
 * object's local directory is set to the synchronization name after
 * FileSystemUtils.sanitizeFilename.
 */
package com.lordeTia.service.synchronization.settings.configurator.impl.sync;

import com.lordeTia.domain.snow.SnowArchiveAttachmentEntity;
import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.util.FileSystemUtils;
import com.lordeTia.web.synchronization.form.SynchronizationSettingsForm;

import org.springframework.stereotype.Component;

@Component
public class SynchronizationConfiguratorForArchiveAttachments extends AbstractSynchronizationConfigurator {

    @Override
    protected void fillObjectSpecificFields(SynchronizationEntity sync, SynchronizationSettingsForm settings) {
        // The cast throws ClassCastException unless the entity's snow object is an archive
        // attachment entity.
        SnowArchiveAttachmentEntity snowEntity = (SnowArchiveAttachmentEntity) sync.getSnowObject();
        snowEntity.setLocalDir(FileSystemUtils.sanitizeFilename(settings.getSynchronizationName()));
    }

    @Override
    protected SnowEntityDefinitionType getSupportedType() {
        return SnowEntityDefinitionType.ARCHIVE_ATTACHMENT;
    }

}
