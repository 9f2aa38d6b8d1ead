/*
 * Supplies the default per-type behaviour for the synchronization settings page. That covers which
 * delete type is preselected, which auto-schema-update and reference-field options are offered,
 * and a state string ("enabled", "removed" and so on) for each form control.
 * setModelOfSettingsPage collects all of these into the ModelMap by calling the overridable
 * getters. A subclass therefore changes what the page shows only by overriding a getter, never by
 * touching the model directly.
 */
package com.lordeTia.web.synchronization.controllerSupport;

import com.lordeTia.domain.snow.BackupFormat;
import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.domain.synchronization.AutoSchemaUpdate;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.dto.snc.AbstractSncObject;
import com.lordeTia.dto.snc.Table;
import com.lordeTia.service.mirror.tasks.deletingStrategies.DeleteType;
import com.lordeTia.service.synchronization.task.ReferenceFieldType;
import com.lordeTia.web.AwfUtils;

import java.util.List;
import java.util.Optional;

import org.springframework.ui.ModelMap;

public abstract class AbstractControllerSupport implements SynchronizationControllerSupport {

    @Override
    public Optional<DeleteType> getDefaultDeleteType(final SnowEntityDefinitionType definitionType) {
        return Optional.empty();
    }

    @Override
    public boolean getDefaultIncludeInheritedColumns() {
        return false;
    }

    @Override
    public List<AutoSchemaUpdate> getAutoSchemaUpdateOptions() {
        return List.of(AutoSchemaUpdate.values());
    }

    @Override
    public List<ReferenceFieldType> getReferenceFieldTypes(BackupFormat backupFormat) {
        return List.of(ReferenceFieldType.values());
    }

    @Override
    public String getReferenceFieldTypeState(BackupFormat backupFormat, Optional<SynchronizationEntity> sync) {
        return "enabled";
    }

    @Override
    public String getAutoSchemaUpdateState(final BackupFormat backupFormat) {
        return "enabled";
    }

    @Override
    public String getIncludeInheritedColumnsState(final BackupFormat backupFormat, final AbstractSncObject sncObject) {
        // Only a Table has a parent table. Whether getParentTable is non-null is passed to
        // AwfUtils.getEnabledOrHiddenState, and any other object type gets "enabled".
        if (sncObject instanceof Table) {
            return AwfUtils.getEnabledOrHiddenState(((Table) sncObject).getParentTable() != null);
        }
        return "enabled";
    }

    /**
     * Not an interface method; it is read only by setModelOfSettingsPage as "formatState". The
     * default is "removed", and ControllerSupportForBackups overrides it.
     */
    protected String getBackupFormatState() {
        return "removed";
    }

    @Override
    public void setModelOfSettingsPage(final ModelMap model, final SnowEntityDefinitionType definitionType,
        final BackupFormat backupFormat, final Optional<SynchronizationEntity> sync) {
        // The type is exposed twice, by its code and by its enum constant name, under separate
        // keys.
        model.addAttribute("snowObjectKey", definitionType.getCode());
        model.addAttribute("snowObjectKeyUpperCase", definitionType.name());
        model.addAttribute("autoSchemaUpdateOptions", getAutoSchemaUpdateOptions());
        model.addAttribute("autoSchemaUpdateState", getAutoSchemaUpdateState(backupFormat));
        model.addAttribute("referenceFieldTypes", getReferenceFieldTypes(backupFormat));
        model.addAttribute("referenceFieldTypeState", getReferenceFieldTypeState(backupFormat, sync));
        model.addAttribute("formatState", getBackupFormatState());
        // Columns may be removed when a new synchronization is being created (sync empty) or for
        // any non-archive type. Only an existing synchronization whose type is in ANY_ARCHIVE_SET
        // gets false.
        model.addAttribute("canRemoveColumns", sync.isEmpty() || !SnowEntityDefinitionType.ANY_ARCHIVE_SET.contains(
            definitionType));
        model.addAttribute("isArchive", SnowEntityDefinitionType.ANY_ARCHIVE_SET.contains(definitionType));
    }
}
