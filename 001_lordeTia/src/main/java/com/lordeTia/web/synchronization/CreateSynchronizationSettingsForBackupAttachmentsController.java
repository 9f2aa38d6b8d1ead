/*
 * Configures the generic settings step of the wizard for BACKUP_ATTACHMENT synchronizations. There
 * is no default mirror table name. The default synchronization name gets an "_attachment_backup"
 * suffix. When the page is shown, the retention period and local directory are filled in only if
 * they are empty. On save the local dir is set from the synchronization name. The "updateForm"
 * post re-initializes the page and renders it directly with the posted form.
 */
package com.lordeTia.web.synchronization;

import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.util.FileSystemUtils;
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
@RequestMapping("/synchronization/createBackupAttachment/settings")
@Breadcrumb(
        key = "breadcrumb.synchronization.create",
        parent = ListSynchronizationsController.class
)
public class CreateSynchronizationSettingsForBackupAttachmentsController extends
        AbstractCreateSynchronizationSettingsController {


    @Override
    protected SnowEntityDefinitionType getSnowObjectType() {
        return SnowEntityDefinitionType.BACKUP_ATTACHMENT;
    }

    @Override
    protected String getDefaultSynchronizationName() {
        // Example: a base default of "incident" yields "incident_attachment_backup".
        return super.getDefaultSynchronizationName() + "_attachment_backup";
    }

    @Override
    protected String getDefaultMirrorTableName() {
        // Returning null leaves no default mirror table name for backup attachments.
        return null;
    }

    @Override
    protected String getSyncSettingsViewName() {
        return "synchronizationSettingsBackupAttachment";
    }

    @Override
    protected void onSave(SynchronizationSettingsForm settingsForm) {

        // regarding Backup Attachment, Attachment is synchronized into separate dir, defaults to sync name
        settingsForm.setLocalDir(settingsForm.getSynchronizationName());
    }

    @Override
    protected void onShowPage(CreateSynchronizationForm createForm, SynchronizationSettingsForm settingsForm) {

        // The retention default is read from configuration only while the field is null, so a
        // value the user entered survives a redisplay.
        if (settingsForm.getRetentionPeriod() == null) {
            settingsForm.setRetentionPeriod(propertiesAccessor.getProperty("lordeTia.replication.backup.retentionPeriod.default", Integer.class));
        }

        // The local dir is defaulted only once; after that, a user edit or an earlier default is
        // kept.
        if (settingsForm.getLocalDir() == null) {
            // local dir may have unsupported filesystem characters
            settingsForm.setLocalDir(FileSystemUtils.sanitizeFilename(settingsForm.getSynchronizationName()));
        }
    }

    @PostMapping(params="action=updateForm")
    public String updateForm(
        @ModelAttribute("synchronizationSettingsForm") SynchronizationSettingsForm settingsForm,
        @SessionAttribute(value = "createForm") CreateSynchronizationForm createForm,
        ModelMap model) {


        // The page is rebuilt in the same request rather than through a redirect, so the posted
        // form and its values are what showPage renders.
        init(createForm, model, settingsForm);
        return showPage(settingsForm, createForm, model);
    }
}
