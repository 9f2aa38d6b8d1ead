/*
 * Spring MVC controller for the backup settings page of a synchronization. It reuses the edit flow
 * of its abstract parent and adds form handling that applies only to backups. The preProcess hook
 * copies the backup entity's local directory into the form, and on a first show also its retention
 * period and format. A POST with action=updateForm flags the model and renders the page again with
 * the submitted form.
 */
package com.lordeTia.web.synchronization;

import com.lordeTia.domain.snow.BackupFormat;
import com.lordeTia.domain.snow.SnowBackupEntity;
import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.domain.synchronization.AutoSchemaUpdate;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.web.breadcrumbs.Breadcrumb;
import com.lordeTia.web.synchronization.form.SynchronizationSettingsForm;

import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping(value = "/synchronization/{syncId}/backupSettings")
@Breadcrumb(key = "breadcrumb.synchronization.edit.settings", parent = DetailSynchronizationController.class)
public class EditSynchronizationSettingsForBackupController extends AbstractEditSynchronizationSettingsController {

    @Override
    protected SnowEntityDefinitionType getSnowObjectType() {
        return SnowEntityDefinitionType.BACKUP;
    }

    @Override
    protected String getShowPageViewName() {
        return "synchronizationSettingsBackup";
    }

    @Override
    protected void preProcess(SynchronizationSettingsForm form, ModelMap model, SynchronizationEntity sync, PreProcessOperation preProcessOperation) {
        // The cast assumes the synchronization's object is a backup entity; any other type throws
        // ClassCastException.
        SnowBackupEntity snowBackupEntity = (SnowBackupEntity) sync.getSnowObject();

        form.setLocalDir(snowBackupEntity.getLocalDir());
        // Entity values are loaded only on a show that has not come through updateForm, so a
        // re-render keeps what the user submitted. formatOld records the stored format for the
        // change check below.
        if (preProcessOperation == PreProcessOperation.SHOW && !isFormUpdated(model)) {
            form.setRetentionPeriod(snowBackupEntity.getRetentionPeriod());
            form.setFormat(snowBackupEntity.getFormat());
            form.setFormatOld(snowBackupEntity.getFormat());
        }

        // Enum constants are compared by identity. A null formatOld means no stored format was
        // recorded, and that never counts as a change.
        boolean formatHasChanged = form.getFormat() != form.getFormatOld() && form.getFormatOld() != null;

        // XML, or any switch away from the stored format, forces inherited columns and automatic
        // schema updates on. For example, a stored XML format switched to another format gives
        // formatHasChanged true, so both flags are set even though the new format is not XML.
        if (form.getFormat() == BackupFormat.XML || formatHasChanged) {
            form.setIncludeInheritedColumns(true);
            form.setAutoSchemaUpdate(AutoSchemaUpdate.ENABLED);
        }
    }

    @PostMapping(params = {"action=updateForm"})
    public String updateForm(@PathVariable Long syncId, @ModelAttribute("synchronizationSettingsForm") SynchronizationSettingsForm settingsForm, ModelMap model) {
        // Renders the page directly with the bound form instead of redirecting, after setting the
        // formUpdated model flag that preProcess checks through isFormUpdated.
        model.addAttribute("formUpdated", true);
        return showPage(syncId, settingsForm, model);
    }
}
