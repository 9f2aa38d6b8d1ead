/*
 * Handles settings for synchronizations whose snow object is an archive. Unlike the other
 * implementations shown, it applies the caller's column-name lists. Both update and create fetch
 * the object's DTO and write include and exclude identifiers into the settings form, then delegate
 * to the shared logic. Creation also calls enforceSysIdColumnPresent on the DTO. When the form
 * enables rotation, creation looks up a table rotation group, which is passed through to
 * createSync.
 */
package com.lordeTia.service.synchronization.settings;

import com.lordeTia.domain.snow.SnowArchiveEntity;
import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.domain.snow.SnowObjectEntity;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.dto.snc.AbstractSncObject;
import com.lordeTia.dto.snc.rotation.TableRotationGroup;
import com.lordeTia.service.ArchiveConstants;
import com.lordeTia.service.mirror.db.CleanAndSyncToTmpTable;
import com.lordeTia.service.mirror.dialect.dataType.ColumnMappings;
import com.lordeTia.web.synchronization.form.CreateSynchronizationForm;
import com.lordeTia.web.synchronization.form.SchedulersForm;
import com.lordeTia.web.synchronization.form.SynchronizationSettingsForm;

import java.util.List;
import java.util.Optional;

import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service(value = "synchronizationSettingsServiceForArchives")
public class SynchronizationSettingsServiceForArchives extends AbstractSynchronizationSettingsService {

    /**
     * The type key under which this implementation serves archives.
     */
    @Override
    protected SnowEntityDefinitionType getSupportedType() {
        return SnowEntityDefinitionType.ARCHIVE;
    }

    /**
     * Requires the manage role instead of the interface's wider set, and runs in a transaction.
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

        // The stored synchronization is loaded only to get its snow object's name. The DTO is then
        // fetched from sncObjectService under that name.
        SynchronizationEntity sync = synchronizationService.findSynchronization(id);
        AbstractSncObject snowObjectDto = sncObjectService.getSncObject(sync.getSnowObject().getName());
        // Both identifier sets are written into the form before super.update, so the shared update
        // reads the new include and exclude choices from the form.
        setColumnIdentifiersToSynchronize(snowObjectDto, columnNamesToSync, synchronizationSettingsForm);
        setColumnIdentifiersToExclude(snowObjectDto, columnNamesToExclude, synchronizationSettingsForm);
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

        // The archive entity is built from the selected object and the create form's data format,
        // with null as its second argument.
        SnowObjectEntity snowArchive = new SnowArchiveEntity(createSynchronizationForm.getSelectedObject(),
                null,
                createSynchronizationForm.getDataFormat());

        AbstractSncObject snowObjectDto = sncObjectService.getSncObject(snowArchive.getName());
        // The rotation lookup depends only on the form and the archive name, so it can run before
        // the column settings change the form.
        Optional<TableRotationGroup> tableRotation = getTableRotation(synchronizationSettingsForm, snowArchive);

        setColumnIdentifiersToSynchronize(snowObjectDto, columnNamesToSync, synchronizationSettingsForm);
        setColumnIdentifiersToExclude(snowObjectDto, columnNamesToExclude, synchronizationSettingsForm);
        // Called on the DTO after both identifier sets have been written to the form, just before
        // creation.
        enforceSysIdColumnPresent(snowObjectDto);

        // tableRotation is empty when rotation is off, when the form is null, or when no group is
        // found.
        return createSync.create(createSynchronizationForm,
                synchronizationSettingsForm,
                schedulersForm,
                columnMappings,
                snowArchive,
                snowObjectDto,
                tableRotation);
    }

    @Override
    public String getDefaultSynchronizationName(String name) {
        // Both default names use the archive suffix, so for one input they come out equal.
        return ArchiveConstants.appendArchiveSuffix(name);
    }

    @Override
    public String getDefaultMirrorTableName(String name) {
        return ArchiveConstants.appendArchiveSuffix(name);
    }

    /**
     * Returns a group only when the form is present, has a rotation setting, and that setting is
     * enabled. In every other case it returns Optional.empty().
     */
    private Optional<TableRotationGroup> getTableRotation(SynchronizationSettingsForm synchronizationSettingsForm,
                                                          SnowObjectEntity snowArchive) {

        if (synchronizationSettingsForm != null
                && synchronizationSettingsForm.getRotation() != null
                && synchronizationSettingsForm.getRotation().isEnabled()) {
            // ofNullable turns a null lookup into an empty Optional. For example, rotation is
            // enabled but no group exists for the archive name, so the result is Optional.empty()
            // rather than null.
            return Optional.ofNullable(sncService.findTableRotation(snowArchive.getName()));
        }

        return Optional.empty();
    }

}
