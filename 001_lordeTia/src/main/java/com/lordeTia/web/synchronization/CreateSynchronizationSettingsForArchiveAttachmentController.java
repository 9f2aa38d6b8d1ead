/*
 * Configures the generic settings step of the wizard for archive attachments by overriding hooks
 * of AbstractCreateSynchronizationSettingsController. It supplies the ARCHIVE_ATTACHMENT entity
 * type, the "attachment" object key, the attachment settings view, and default names built from
 * the base default name plus the archive-attachment suffix. It also defaults the local directory
 * from the synchronization name, once when the page is shown and again on save.
 */
package com.lordeTia.web.synchronization;

import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.service.ArchiveConstants;
import com.lordeTia.util.FileSystemUtils;
import com.lordeTia.web.breadcrumbs.Breadcrumb;
import com.lordeTia.web.synchronization.form.CreateSynchronizationForm;
import com.lordeTia.web.synchronization.form.SynchronizationSettingsForm;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("/synchronization/createArchiveAttachment/settings")
@Breadcrumb(
        key = "breadcrumb.synchronization.create",
        parent = ListSynchronizationsController.class
)
public class CreateSynchronizationSettingsForArchiveAttachmentController extends
        AbstractCreateSynchronizationSettingsController {

    @Override
    protected String getSnowObjectKey() {
        return "attachment";
    }


    @Override
    protected SnowEntityDefinitionType getSnowObjectType() {
        return SnowEntityDefinitionType.ARCHIVE_ATTACHMENT;
    }

    @Override
    protected String getDefaultSynchronizationName() {
        // The default synchronization name and the default mirror table name come from the same
        // expression, so both defaults start out identical.
        return ArchiveConstants.appendArchiveAttachmentSuffix(super.getDefaultSynchronizationName());
    }

    @Override
    protected String getDefaultMirrorTableName() {
        return ArchiveConstants.appendArchiveAttachmentSuffix(super.getDefaultSynchronizationName());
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
     * On save the local dir is replaced with the synchronization name as submitted, regardless of
     * the value shown on the page.
     */
    @Override
    protected void onSave(SynchronizationSettingsForm settingsForm) {

        // regarding ArchiveAttachment, Attachment is synchronized into separate dir, defaults to sync name
        settingsForm.setLocalDir(settingsForm.getSynchronizationName());
    }
}
