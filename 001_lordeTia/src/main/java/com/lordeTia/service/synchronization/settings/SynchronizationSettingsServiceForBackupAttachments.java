/*
 * Handles settings for attachment-backup synchronizations, which keep backups instead of a mirror
 * table. Update ignores the column-name lists and delegates to the shared update. Creation fetches
 * the object's DTO and writes a sanitized local directory into the form. It then builds a
 * SnowBackupAttachmentEntity from the DTO's sys id, that directory and the retention period, and
 * delegates to createSync. Teardown deletes backups, skips temporary tables and does not call the
 * superclass drop. The clear-decision callback is replaced with a backup-specific one.
 */
package com.lordeTia.service.synchronization.settings;

import com.lordeTia.domain.snow.SnowBackupAttachmentEntity;
import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.dto.snc.AbstractSncObject;
import com.lordeTia.service.mirror.backup.MirrorBackupService;
import com.lordeTia.service.mirror.db.CleanAndSyncToTmpTable;
import com.lordeTia.service.mirror.dialect.dataType.ColumnMappings;
import com.lordeTia.service.synchronization.settings.update.ShouldClearSyncCallback;
import com.lordeTia.util.FileSystemUtils;
import com.lordeTia.web.synchronization.form.CreateSynchronizationForm;
import com.lordeTia.web.synchronization.form.SchedulersForm;
import com.lordeTia.web.synchronization.form.SynchronizationSettingsForm;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service(value = "synchronizationSettingsServiceForBackupAttachments")
public class SynchronizationSettingsServiceForBackupAttachments extends AbstractSynchronizationSettingsService {

    /**
     * Used only by dropMirrorTables to delete this synchronization's backups.
     */
    @Autowired
    private MirrorBackupService mirrorBackupService;
    /**
     * Returned by getShouldClearSyncCallback, replacing the callback the superclass would
     * otherwise use.
     */
    @Autowired
    private ShouldClearSyncCallback shouldClearSyncCallbackBackupAttachments;

    @Override
    protected SnowEntityDefinitionType getSupportedType() {
        // The type key under which this implementation serves attachment backups.
        return SnowEntityDefinitionType.BACKUP_ATTACHMENT;
    }

    /**
     * Requires the manage role rather than the interface's execute roles, and runs in a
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

        // The DTO must be fetched first, because its sys id is a constructor argument of the
        // backup entity below.
        AbstractSncObject snowObjectDto = sncObjectService.getSncObject(createSynchronizationForm.getSelectedObject());

        // This overwrites any local directory already in the form with the sanitized
        // synchronization name. The entity then reads it back from the form, so the entity and the
        // form passed to createSync carry the same directory.
        synchronizationSettingsForm.setLocalDir(FileSystemUtils.sanitizeFilename(synchronizationSettingsForm.getSynchronizationName()));
        // The retention period comes from the settings form unchanged.
        SnowBackupAttachmentEntity snowBackupAttachment = new SnowBackupAttachmentEntity(createSynchronizationForm.getSelectedObject(),
                snowObjectDto.getSysId(), synchronizationSettingsForm.getLocalDir(), synchronizationSettingsForm.getRetentionPeriod());
        // No table rotation is supplied; the final parameter receives null.
        return createSync.create(createSynchronizationForm,
                synchronizationSettingsForm,
                schedulersForm,
                columnMappings,
                snowBackupAttachment,
                snowObjectDto,
                null);
    }

    @Override
    public String getDefaultSynchronizationName(String name) {
        // The result is the name followed by a fixed suffix, so "incident" becomes
        // "incident_attachment_backup".
        return name + "_attachment_backup";
    }

    @Override
    public String getDefaultMirrorTableName(String name) {
        // Null because this kind of synchronization has no mirror table.
        return null;
    }

    /**
     * Backups do not have temporary tables, so nothing is removed.
     * @param sync Synchronization which temporary tables should be deleted.
     */
    @Override
    public void dropTemporaryTables(SynchronizationEntity sync) {
        return;
    }

    /**
     * Removes the backup files.
     * @param sync Synchronization which mirror tables should be deleted.
     */
    @Override
    public void dropMirrorTables(SynchronizationEntity sync) {
        // The superclass drop is not called, so the only thing deleted here is the backups.
        mirrorBackupService.deleteBackups(sync);
    }

    /**
     * Replaces the superclass choice with the injected backup-attachment callback.
     */
    @Override
    protected ShouldClearSyncCallback getShouldClearSyncCallback() {
        return shouldClearSyncCallbackBackupAttachments;
    }
}
