/*
 * Extends the generic option configurator for attachment types only. After the form values are
 * applied, it forces the directory and file naming strategy options when the mirror file system
 * type counts as a cloud file system. This overrides whatever the form sent for those two options.
 * Its order value is one below the base class's.
 */
package com.lordeTia.service.synchronization.settings.configurator.impl.options;

import com.lordeTia.database.DatabaseType;
import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.domain.synchronization.SyncOptionEntities;
import com.lordeTia.domain.synchronization.options.AttachmentsDirNamingStrategy;
import com.lordeTia.domain.synchronization.options.AttachmentsFileNamingStrategy;

import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

@Component
@Order(SyncOptionsConfiguratorImpl.ORDER - 1)
public class SyncOptionsForAttachmentsConfigurator extends SyncOptionsConfiguratorImpl
{
    @Override
    protected void postProcessSyncOptions(SyncOptionEntities syncOptions, ConfigurationContext ctx) {
        // on cloud file system enforce attachment naming strategy
        DatabaseType fsType = ctx.mirrorFsType().orElse(null);
        if (DatabaseType.isCloudFileSystem(fsType)) {
            syncOptions.putAttachmentsDirNamingStrategy(AttachmentsDirNamingStrategy.SYSTEM);
            syncOptions.putAttachmentsFileNamingStrategy(AttachmentsFileNamingStrategy.SYS_ID_AND_FILE_NAME);
        }
    }

    @Override
    public boolean supports(Object type)
    {
        // The instanceof test comes first, so a non-enum argument returns false before the
        // contains lookup.
        return  type instanceof SnowEntityDefinitionType &&
                SnowEntityDefinitionType.ANY_ATTACHMENT_TYPE.contains(type)
        ;
    }
}
