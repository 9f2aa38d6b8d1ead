/*
 * Registers a new local file-system mirror. It creates a mirror database record of endpoint type
 * FILE_SYSTEM, builds its dynamic properties and appends them to the caller's ConfigProperties.
 * The properties hold the root path, the local database type code and, when given, the attachment
 * and backup subdirectory names. Record creation and property building run inside one Spring
 * transaction.
 */
package com.lordeTia.service.mirror.local;

import com.lordeTia.domain.database.EndpointType;
import com.lordeTia.domain.database.MirrorDbEntity;
import com.lordeTia.mirrordb.DynamicDatabaseProperties;
import com.lordeTia.service.config.ConfigProperties;
import com.lordeTia.service.mirrordb.MirrorDbService;
import com.lordeTia.web.wizard.form.FormDatabaseType;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class LocalDirectoryCreator {
    private final MirrorDbService mirrorDbService;

    public LocalDirectoryCreator(final MirrorDbService mirrorDbService) {
        this.mirrorDbService = mirrorDbService;
    }

    @Transactional
    public MirrorDbEntity createLocalDirectoryConnection(String alias,
                                                         String path,
                                                         ConfigProperties properties,
                                                         String attachmentDir,
                                                         String backupDir) {

        // The property set is keyed by the new entity's id and default flag, so the entity has to
        // exist before any property is written.
        MirrorDbEntity mirrorDbEntity = mirrorDbService.create(alias, EndpointType.FILE_SYSTEM);
        DynamicDatabaseProperties dynamicDatabaseProperties = new DynamicDatabaseProperties(mirrorDbEntity.getId(),
                mirrorDbEntity.getIsDefaultDatabase());

        dynamicDatabaseProperties.setProperty("mirror.local.directory", path);
        dynamicDatabaseProperties.setProperty("mirror.db.type", FormDatabaseType.LOCAL.getCode());

        // A null attachment or backup directory name leaves that key out of the property set
        // entirely.
        if (attachmentDir != null) {
            dynamicDatabaseProperties.setProperty("mirror.local.directory.attachments", attachmentDir);
        }

        if (backupDir != null) {
            dynamicDatabaseProperties.setProperty("mirror.local.directory.backups", backupDir);
        }

        // Only the caller's ConfigProperties receives the new keys; this method neither reads them
        // back nor keeps them.
        properties.addAll(dynamicDatabaseProperties.getProperties());

        return mirrorDbEntity;
    }
}
