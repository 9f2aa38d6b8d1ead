/*
 * Configures the generic settings step of the wizard for BACKUP synchronizations. beforeInit
 * defaults the backup format from the wizard's data format, and for CSV it forces display-value
 * reference fields; it also picks a default mirror target. The default name ends in "_backup", and
 * the local dir drops that suffix. The XML format forces inherited columns and full schema updates
 * both on show and on save. The "updateForm" post flags the model and renders the page directly.
 */
package com.lordeTia.web.synchronization;

import com.lordeTia.domain.snow.BackupFormat;
import com.lordeTia.domain.snow.DataFormat;
import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.domain.synchronization.AutoSchemaUpdate;
import com.lordeTia.service.synchronization.task.ReferenceFieldType;
import com.lordeTia.util.FileSystemUtils;
import com.lordeTia.util.StringUtilsExtension;
import com.lordeTia.web.breadcrumbs.Breadcrumb;
import com.lordeTia.web.synchronization.form.CreateSynchronizationForm;
import com.lordeTia.web.synchronization.form.SynchronizationSettingsForm;

import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.SessionAttribute;

@Controller
@RequestMapping("/synchronization/createBackup/settings")
@Breadcrumb(
        key = "breadcrumb.synchronization.create",
        parent = ListSynchronizationsController.class
)
public class CreateSynchronizationSettingsForBackupController extends
        AbstractCreateSynchronizationSettingsController {



    /**
     * Runs before base initialization and reads createForm from the session, which an earlier
     * wizard step must have stored.
     */
    @Override
    protected void beforeInit(String sncTableName, SynchronizationSettingsForm settingsForm) {
        CreateSynchronizationForm createForm = getSessionAttr("createForm");

        if (settingsForm != null && settingsForm.getFormat() == null) {
            // Example: data format XML_FILES_PACKAGE gives BackupFormat.XML, and any other data
            // format gives CSV. formatOld records the starting format whenever a default is
            // applied.
            settingsForm.setFormat(createForm.getDataFormat() == DataFormat.XML_FILES_PACKAGE ? BackupFormat.XML : BackupFormat.CSV);
            settingsForm.setFormatOld(settingsForm.getFormat());
        }

        // Checked on every init, so a CSV backup always ends up with display values for reference
        // fields, even if the form carried another type.
        if (settingsForm.getFormat() == BackupFormat.CSV) {
            settingsForm.setReferenceFieldType(ReferenceFieldType.DISPLAY_VALUES);
        }

        // on FS selection
        if (settingsForm.getMirrorFsId() == null) {
            // Only a missing target is defaulted, so a target the user already chose is kept
            // across form updates.
            settingsForm.setMirrorFsId(mirrorDatabases.findPrimaryDbOrFsId());
        }

    }

    @Override
    protected SnowEntityDefinitionType getSnowObjectType() {
        return SnowEntityDefinitionType.BACKUP;
    }

    @Override
    protected String getDefaultSynchronizationName() {
        // Example: a base default of "incident" becomes "incident_backup", whose local dir default
        // is then "incident".
        return super.getDefaultSynchronizationName() + "_backup";
    }

    @Override
    protected String getDefaultMirrorTableName() {
        return null;
    }

    @Override
    protected String getSyncSettingsViewName() {
        return "synchronizationSettingsBackup";
    }

    @Override
    protected void onSave(SynchronizationSettingsForm settingsForm) {

        //specify synchronized files in one directory, defaults to sync name without the "_backup" suffix
        settingsForm.setLocalDir(StringUtilsExtension.replaceEndOfString(settingsForm.getSynchronizationName(), "_backup", ""));

        // XML backups always include inherited columns and use ENABLED schema updates; these are
        // applied at save too, so posted values for these fields are overridden.
        if (settingsForm.getFormat() == BackupFormat.XML) {
            settingsForm.setIncludeInheritedColumns(true);
            settingsForm.setAutoSchemaUpdate(AutoSchemaUpdate.ENABLED);
        }
    }

    @Override
    protected void onShowPage(CreateSynchronizationForm createForm, SynchronizationSettingsForm settingsForm) {

        // The configured retention default applies only while the field is empty, so user input is
        // kept on redisplay.
        if (settingsForm.getRetentionPeriod() == null) {
            settingsForm.setRetentionPeriod(propertiesAccessor.getProperty("lordeTia.replication.backup.retentionPeriod.default", Integer.class));
        }

        if (settingsForm.getLocalDir() == null) {
            // This default is applied only when the local dir is empty, and the derived name is
            // sanitized for the file system, unlike the value set in onSave.
            settingsForm.setLocalDir(FileSystemUtils.sanitizeFilename(StringUtilsExtension.replaceEndOfString(settingsForm.getSynchronizationName(), "_backup", "")));
        }

        if (settingsForm.getFormat() == BackupFormat.XML) {
            settingsForm.setIncludeInheritedColumns(true);
            settingsForm.setAutoSchemaUpdate(AutoSchemaUpdate.ENABLED);
        }
    }

    @PostMapping(params="action=updateForm")
    public String updateForm(@ModelAttribute("synchronizationSettingsForm") SynchronizationSettingsForm settingsForm,
                             @SessionAttribute(value = "createForm") CreateSynchronizationForm createForm,
                             ModelMap model) {

        // Lets the view tell a format-change re-render apart from the first display; the page is
        // then rebuilt in the same request from the posted form.
        model.addAttribute("formUpdated", true);
        init(createForm, model, settingsForm);
        return showPage(settingsForm, createForm, model);
    }

}
