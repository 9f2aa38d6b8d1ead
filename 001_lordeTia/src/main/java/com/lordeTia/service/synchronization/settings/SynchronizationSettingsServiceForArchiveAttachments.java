/*
 * Handles settings for synchronizations whose snow object is an archive attachment. Updates go
 * straight to the shared update, and the column-name lists are ignored. Creation builds a
 * SnowArchiveAttachmentEntity named after the sanitized synchronization name, fetches the object's
 * DTO and delegates to createSync without table rotation. Dropping mirror tables also deletes the
 * local attachment directory.
 */
package com.lordeTia.service.synchronization.settings;

import com.lordeTia.domain.snow.AttachmentsSupport;
import com.lordeTia.domain.snow.SnowArchiveAttachmentEntity;
import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.domain.snow.SnowObjectEntity;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.dto.snc.AbstractSncObject;
import com.lordeTia.service.ArchiveConstants;
import com.lordeTia.service.mirror.attachment.AttachmentDirectory;
import com.lordeTia.service.mirror.db.CleanAndSyncToTmpTable;
import com.lordeTia.service.mirror.dialect.dataType.ColumnMappings;
import com.lordeTia.service.mirror.local.LocalDirectories;
import com.lordeTia.util.FileSystemUtils;
import com.lordeTia.web.synchronization.form.CreateSynchronizationForm;
import com.lordeTia.web.synchronization.form.SchedulersForm;
import com.lordeTia.web.synchronization.form.SynchronizationSettingsForm;

import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The bean name lets this implementation be injected by name alongside the other settings
 * services.
 */
@Service(value = "synchronizationSettingsServiceForArchiveAttachments")
public class SynchronizationSettingsServiceForArchiveAttachments extends AbstractSynchronizationSettingsService {

    /**
     * Used only in dropMirrorTables, to resolve where the attachment files live.
     */
    @Autowired
    private LocalDirectories localDirectories;

    /**
     * The type key under which this implementation serves archive attachments.
     */
    @Override
    protected SnowEntityDefinitionType getSupportedType() {
        return SnowEntityDefinitionType.ARCHIVE_ATTACHMENT;
    }

    /**
     * Requires the manage role, overriding the interface's broader execute roles, and runs in a
     * transaction. columnNamesToSync and columnNamesToExclude are not used.
     */
    @Override
    @Transactional
    @PreAuthorize("hasRole('ROLE_PERMISSION_SYNCHRONIZATION_MANAGE')")
    public boolean updateSynchronizationSettings(Long id,
                                                 SynchronizationSettingsForm synchronizationSettingsForm,
                                                 ColumnMappings columnMappings,
                                                 List<String> columnNamesToSync,
                                                 List<String> columnNamesToExclude,
                                                 CleanAndSyncToTmpTable cleanAndSyncToTmpTable) {
        return super.update(id, synchronizationSettingsForm, columnMappings, cleanAndSyncToTmpTable);
    }

    @Override
    @Transactional
    @PreAuthorize("hasRole('ROLE_PERMISSION_SYNCHRONIZATION_MANAGE')")
    public Long createSynchronizationSettings(CreateSynchronizationForm createSynchronizationForm,
                                              SynchronizationSettingsForm synchronizationSettingsForm,
                                              SchedulersForm schedulersForm,
                                              ColumnMappings columnMappings,
                                              List<String> columnNamesToSync,
                                              List<String> columnNamesToExclude) {

        // The entity's second argument is the synchronization name from the form, passed through
        // sanitizeFilename. The first argument is the selected object.
        SnowObjectEntity snowAttachment = new SnowArchiveAttachmentEntity(createSynchronizationForm.getSelectedObject(), FileSystemUtils.sanitizeFilename(synchronizationSettingsForm.getSynchronizationName()));

        // The DTO is looked up by the selected object name, the same name given to the entity.
        AbstractSncObject snowObjectDto = sncObjectService.getSncObject(createSynchronizationForm.getSelectedObject());
        // The final argument is Optional.empty(), so no table rotation is attached. The archive
        // implementation supplies a rotation group in this position.
        return createSync.create(createSynchronizationForm,
                synchronizationSettingsForm,
                schedulersForm,
                columnMappings,
                snowAttachment,
                snowObjectDto,
                Optional.empty());
    }

    /**
     * This uses the same suffix as getDefaultSynchronizationName, so for one input the default
     * table name and synchronization name are identical.
     */
    @Override
    public String getDefaultMirrorTableName(String name) {
        return ArchiveConstants.appendArchiveAttachmentSuffix(name);
    }

    @Override
    public String getDefaultSynchronizationName(String name) {
        return ArchiveConstants.appendArchiveAttachmentSuffix(name);
    }

    /**
     * Removes the mirror tables and attachment directory.
     * @param sync Synchronization which mirror tables should be deleted.
     */
    @Override
    public void dropMirrorTables(SynchronizationEntity sync) {
        // The superclass drop runs first. If it throws, the attachment directory is left in place.
        super.dropMirrorTables(sync);
        // The directory is resolved from the synchronization's mirror filesystem id and the snow
        // object's type.
        AttachmentDirectory attachmentDirectory = localDirectories.getAttachmentDirectory(sync.getMirrorFsId(), sync.getSnowObject().getType());
        // The snow object is cast to AttachmentsSupport to read its local directory name. An
        // object that does not implement it throws ClassCastException.
        attachmentDirectory.removeDirectory(((AttachmentsSupport) sync.getSnowObject()).getLocalDir());
    }
}
