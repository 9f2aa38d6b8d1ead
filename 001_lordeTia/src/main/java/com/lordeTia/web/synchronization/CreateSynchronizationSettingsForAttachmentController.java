/*
 * Configures the generic settings step of the wizard for plain ATTACHMENT synchronizations. It
 * uses the "attachment" object key and the attachment settings view, which is shared with archive
 * attachments. Default synchronization and mirror table names both add the attachment suffix to
 * the base default. The local directory is derived from the synchronization name when the page is
 * shown and again on save.
 */
package com.lordeTia.web.synchronization;

import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.service.AttachmentConstants;
import com.lordeTia.util.FileSystemUtils;
import com.lordeTia.web.breadcrumbs.Breadcrumb;
import com.lordeTia.web.synchronization.form.CreateSynchronizationForm;
import com.lordeTia.web.synchronization.form.SynchronizationSettingsForm;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("/synchronization/createAttachment/settings")
@Breadcrumb(
        key = "breadcrumb.synchronization.create",
        parent = ListSynchronizationsController.class
)
public class CreateSynchronizationSettingsForAttachmentController extends
        AbstractCreateSynchronizationSettingsController {

    @Override
    protected String getSnowObjectKey() {
        return "attachment";
    }

    @Override
    protected SnowEntityDefinitionType getSnowObjectType() {
        return SnowEntityDefinitionType.ATTACHMENT;
    }

    @Override
    protected String getDefaultSynchronizationName() {
        // Both the sync name and the mirror table name default to the same suffixed value computed
        // from the base default synchronization name.
        return AttachmentConstants.appendSuffix(super.getDefaultSynchronizationName());
    }

    @Override
    protected String getDefaultMirrorTableName() {
        return AttachmentConstants.appendSuffix(super.getDefaultSynchronizationName());
    }

    @Override
    protected void onShowPage(CreateSynchronizationForm createForm, SynchronizationSettingsForm settingsForm) {
        // local dir may have unsupported filesystem characters
        settingsForm.setLocalDir(FileSystemUtils.sanitizeFilename(settingsForm.getSynchronizationName()));
    }

    @Override
    protected String getSyncSettingsViewName() {
        return "synchronizationSettingsAttachment";
    }

    @ModelAttribute
    public void init() {
    }

    /**
     * Save sets the local dir to the synchronization name as posted, replacing the value shown on
     * the page.
     */
    @Override
    protected void onSave(SynchronizationSettingsForm settingsForm) {

        // regarding Attachment, Attachment is synchronized into separate dir, defaults to sync name
        settingsForm.setLocalDir(settingsForm.getSynchronizationName());
    }
}
