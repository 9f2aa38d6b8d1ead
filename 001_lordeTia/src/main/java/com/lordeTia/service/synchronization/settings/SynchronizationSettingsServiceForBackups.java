/*
 * Configures synchronizations that store a remote object as file backups rather than as a mirror
 * table. Create and update both load the object's DTO through sncObjectService, apply the chosen
 * and excluded column names to the settings form, and then pass the work to createSync or to the
 * base update. Backups have no mirror table name and no temporary tables. Removing the mirror
 * deletes the stored backups, and the backup-specific clear-sync callback is handed to the base
 * class.
 */
package com.lordeTia.service.synchronization.settings;

import com.lordeTia.domain.snow.SnowBackupEntity;
import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.dto.snc.AbstractSncObject;
import com.lordeTia.service.mirror.backup.MirrorBackupService;
import com.lordeTia.service.mirror.db.CleanAndSyncToTmpTable;
import com.lordeTia.service.mirror.dialect.dataType.ColumnMappings;
import com.lordeTia.service.synchronization.settings.update.ShouldClearSyncCallback;
import com.lordeTia.util.FileSystemUtils;
import com.lordeTia.util.StringUtilsExtension;
import com.lordeTia.web.synchronization.form.CreateSynchronizationForm;
import com.lordeTia.web.synchronization.form.SchedulersForm;
import com.lordeTia.web.synchronization.form.SynchronizationSettingsForm;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("synchronizationSettingsServiceForBackups")
public class SynchronizationSettingsServiceForBackups extends AbstractSynchronizationSettingsService {

    /**
     * Used by dropMirrorTables to delete a synchronization's backups.
     */
    @Autowired
    private MirrorBackupService mirrorBackupService;

    @Autowired
    private ShouldClearSyncCallback shouldClearSyncCallbackBackups;

    @Override
    protected SnowEntityDefinitionType getSupportedType() {
        return SnowEntityDefinitionType.BACKUP;
    }

    @Override
    @Transactional
    @PreAuthorize("hasRole('ROLE_PERMISSION_SYNCHRONIZATION_MANAGE')")
    public boolean updateSynchronizationSettings(Long id, SynchronizationSettingsForm settingsForm, ColumnMappings columnMappings, List<String> columnNamesToSync, List<String> columnNamesToExclude, CleanAndSyncToTmpTable cleanAndSyncToTmpTable) {
        SynchronizationEntity sync = synchronizationService.findSynchronization(id);
        // The object name stored on the existing sync is used to get its DTO, so the column lists
        // are resolved against that object's current definition.
        AbstractSncObject snowObjectDto = sncObjectService.getSncObject(sync.getSnowObject().getName());
        setColumnIdentifiersToSynchronize(snowObjectDto, columnNamesToSync, settingsForm);
        setColumnIdentifiersToExclude(snowObjectDto, columnNamesToExclude, settingsForm);
        // The column identifiers must already be on the form when super.update reads it.
        return super.update(id, settingsForm, columnMappings, cleanAndSyncToTmpTable);
    }

    @Override
    @Transactional
    @PreAuthorize("hasRole('ROLE_PERMISSION_SYNCHRONIZATION_MANAGE')")
    public Long createSynchronizationSettings(CreateSynchronizationForm createForm, SynchronizationSettingsForm settingsForm, SchedulersForm schedulersForm, ColumnMappings columnMappings, List<String> columnNamesToSync, List<String> columnNamesToExclude) {
        AbstractSncObject snowObjectDto = sncObjectService.getSncObject(createForm.getSelectedObject());
        // Builds the local directory from the sync name. The "_backup" ending that
        // getDefaultSynchronizationName appends is replaced with an empty string, and the rest is
        // sanitized for the file system. A default name such as "incident_backup" therefore gives
        // a directory based on "incident".
        settingsForm.setLocalDir(FileSystemUtils.sanitizeFilename(StringUtilsExtension.replaceEndOfString(settingsForm.getSynchronizationName(), "_backup", "")));
        // This must follow the localDir assignment, because the entity takes its directory from
        // the form.
        var snowBackup = new SnowBackupEntity(createForm.getSelectedObject(), snowObjectDto.getSysId(), settingsForm.getLocalDir(), settingsForm.getRetentionPeriod());
        setColumnIdentifiersToSynchronize(snowObjectDto, columnNamesToSync, settingsForm);
        setColumnIdentifiersToExclude(snowObjectDto, columnNamesToExclude, settingsForm);
        // Backups have no table rotation, so null is passed for it.
        return createSync.create(createForm, settingsForm, schedulersForm, columnMappings, snowBackup, snowObjectDto, null);
    }

    @Override
    public String getDefaultSynchronizationName(String sncObjectName) {
        return sncObjectName + "_backup";
    }

    @Override
    public String getDefaultMirrorTableName(String objectName) {
        // Backups write to no mirror table, so no default table name is offered.
        return null;
    }

    @Override
    public void dropTemporaryTables(SynchronizationEntity sync) {
        // nothing to do
    }

    @Override
    public void dropMirrorTables(SynchronizationEntity sync) {
        // For backups the mirror is the set of stored backups, so dropping it deletes them.
        mirrorBackupService.deleteBackups(sync);
    }

    @Override
    protected ShouldClearSyncCallback getShouldClearSyncCallback() {
        return shouldClearSyncCallbackBackups;
    }
}
