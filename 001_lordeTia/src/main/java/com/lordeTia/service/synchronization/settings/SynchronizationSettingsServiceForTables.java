/*
 * Configures synchronizations that mirror a single remote table. Creation builds a SnowTableEntity
 * from the create form and loads the table's DTO. It looks up a rotation group if rotation is
 * enabled, applies the selected and excluded columns to the settings form, calls
 * enforceSysIdColumnPresent, and passes everything to createSync. Updates reload the sync, resolve
 * the DTO by the stored object name and defer to the base update.
 */
package com.lordeTia.service.synchronization.settings;

import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.domain.snow.SnowObjectEntity;
import com.lordeTia.domain.snow.SnowTableEntity;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.dto.snc.AbstractSncObject;
import com.lordeTia.dto.snc.rotation.TableRotationGroup;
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

@Service("synchronizationSettingsServiceForTables")
public class SynchronizationSettingsServiceForTables extends AbstractSynchronizationSettingsService {

    @Override
    protected SnowEntityDefinitionType getSupportedType() {
        return SnowEntityDefinitionType.TABLE;
    }

    @Override
    @Transactional
    @PreAuthorize("hasRole('ROLE_PERMISSION_SYNCHRONIZATION_MANAGE')")
    public boolean updateSynchronizationSettings(Long id, SynchronizationSettingsForm settingsForm, ColumnMappings columnMappings, List<String> columnNamesToSync, List<String> columnNamesToExclude, CleanAndSyncToTmpTable cleanAndSyncToTmpTable) {
        SynchronizationEntity sync = synchronizationService.findSynchronization(id);
        // The DTO is looked up by the name already stored on the sync, not by anything on the
        // form.
        AbstractSncObject snowObjectDto = sncObjectService.getSncObject(sync.getSnowObject().getName());
        setColumnIdentifiersToSynchronize(snowObjectDto, columnNamesToSync, settingsForm);
        setColumnIdentifiersToExclude(snowObjectDto, columnNamesToExclude, settingsForm);
        return super.update(id,settingsForm, columnMappings, cleanAndSyncToTmpTable);
    }

    @Override
    @Transactional
    @PreAuthorize("hasRole('ROLE_PERMISSION_SYNCHRONIZATION_MANAGE')")
    public Long createSynchronizationSettings(CreateSynchronizationForm createForm, SynchronizationSettingsForm settingsForm, SchedulersForm schedulersForm, ColumnMappings columnMappings, List<String> columnNamesToSync, List<String> columnNamesToExclude) {
        // Only the name and data format come from the form; the sys id is left null.
        SnowObjectEntity snowTable = new SnowTableEntity(createForm.getSelectedObject(), null, createForm.getDataFormat());
        AbstractSncObject snowObjectDto = sncObjectService.getSncObject(snowTable.getName());
        // Resolved before the column lists are applied, and passed through to createSync
        // unchanged.
        Optional<TableRotationGroup> tableRotation = getTableRotation(settingsForm, snowTable);
        setColumnIdentifiersToSynchronize(snowObjectDto, columnNamesToSync, settingsForm);
        setColumnIdentifiersToExclude(snowObjectDto, columnNamesToExclude, settingsForm);
        // Runs after the column lists are applied and just before persistence.
        enforceSysIdColumnPresent(snowObjectDto);
        return createSync.create(createForm, settingsForm, schedulersForm, columnMappings, snowTable, snowObjectDto, tableRotation);
    }

    /**
     * Returns a group only when the form exists, has rotation settings and has rotation enabled.
     * In every other case the result is empty and sncService is not queried.
     */
    private Optional<TableRotationGroup> getTableRotation(SynchronizationSettingsForm settingsForm, SnowObjectEntity snowTable) {
        if (settingsForm != null && settingsForm.getRotation() != null && settingsForm.getRotation().isEnabled()) {
            // ofNullable turns a table with no rotation group into an empty Optional.
            return Optional.ofNullable(sncService.findTableRotation(snowTable.getName()));
        }
        return Optional.empty();
    }
}
