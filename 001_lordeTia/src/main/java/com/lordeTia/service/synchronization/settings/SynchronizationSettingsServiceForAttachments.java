/*
 * Handles settings for synchronizations whose snow object is an attachment. Update ignores the
 * column-name lists and hands the settings form, column mappings and cleanAndSyncToTmpTable to the
 * shared update. Creation builds a SnowAttachmentEntity from the selected object and the sanitized
 * synchronization name, fetches its DTO and delegates to createSync with no table rotation.
 * Dropping mirror tables also deletes the attachment files through CleanDelegate. Default table
 * and synchronization names are both the given name with the attachment suffix.
 */
package com.lordeTia.service.synchronization.settings;

import com.lordeTia.domain.snow.SnowAttachmentEntity;
import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.domain.snow.SnowObjectEntity;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.dto.snc.AbstractSncObject;
import com.lordeTia.service.AttachmentConstants;
import com.lordeTia.service.mirror.db.CleanAndSyncToTmpTable;
import com.lordeTia.service.mirror.dialect.dataType.ColumnMappings;
import com.lordeTia.service.synchronization.action.impl.clean.CleanDelegate;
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
 * Registered under a fixed bean name, so it can be selected by name among the settings services.
 */
@Service(value = "synchronizationSettingsServiceForAttachments")
public class SynchronizationSettingsServiceForAttachments extends AbstractSynchronizationSettingsService {

    /**
     * Used only by dropMirrorTables, to delete files after the tables are dropped.
     */
    @Autowired
    private CleanDelegate cleanDelegate;

    @Override
    protected SnowEntityDefinitionType getSupportedType() {
        // The type key under which this implementation serves attachments.
        return SnowEntityDefinitionType.ATTACHMENT;
    }

    /**
     * The method-level annotation narrows access to the manage role only, and the call runs in a
     * transaction.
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
        // The column-name lists are not forwarded. Only the form, the mappings and the
        // clean-and-sync option reach the shared update.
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

        // The entity's second argument is the synchronization name from the form, made
        // filesystem-safe by sanitizeFilename.
        SnowObjectEntity snowAttachment = new SnowAttachmentEntity(createSynchronizationForm.getSelectedObject(), FileSystemUtils.sanitizeFilename(synchronizationSettingsForm.getSynchronizationName()));
        // The DTO is fetched by the same selected object name given to the entity.
        AbstractSncObject snowObjectDto = sncObjectService.getSncObject(createSynchronizationForm.getSelectedObject());

        // Optional.empty() is passed for the rotation parameter, so attachment synchronizations
        // are created without table rotation.
        return createSync.create(createSynchronizationForm,
                synchronizationSettingsForm,
                schedulersForm,
                columnMappings,
                snowAttachment,
                snowObjectDto,
                Optional.empty());
    }

    @Override
    public String getDefaultMirrorTableName(String name) {
        // Same suffix as the default synchronization name, so both defaults match for a given
        // input.
        return AttachmentConstants.appendSuffix(name);
    }

    @Override
    public String getDefaultSynchronizationName(String name) {
        return AttachmentConstants.appendSuffix(name);
    }

    /**
     * Removes the mirror tables and attachment files.
     * @param sync Synchronization which mirror tables should be deleted.
     */
    @Override
    public void dropMirrorTables(SynchronizationEntity sync) {
        // Tables are dropped first, then cleanOnlyFiles removes the files. If the superclass drop
        // throws, the files remain.
        super.dropMirrorTables(sync);
        cleanDelegate.cleanOnlyFiles(sync);
    }
}
