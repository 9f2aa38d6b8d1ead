/*
 * Configures the bulk-settings page for attachment synchronizations by overriding hooks of the
 * shared bulk controller. The delete-type control stays enabled. The view-synchronization type,
 * reference-field type and column controls are removed, and the entity type is ATTACHMENT.
 */
package com.lordeTia.web.synchronization;

import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.service.synchronization.task.ReferenceFieldType;
import com.lordeTia.web.breadcrumbs.Breadcrumb;
import com.lordeTia.web.synchronization.form.BulkSynchronizationSettingsForm;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("/synchronization/createAttachment/settings/bulk")
@Breadcrumb( key = "breadcrumb.synchronization.createBulk", parent = CreateSynchronizationController.class )
public class CreateBulkSynchronizationSettingsForAttachmentController extends AbstractCreateBulkSynchronizationSettingsController {

    @Override
    protected String getDeleteTypeState( final BulkSynchronizationSettingsForm settingsForm ) {
        return "enabled";
    }

    @Override
    protected String getViewSynchronizationTypeState() {
        return "removed";
    }

    @Override
    protected String getReferenceFieldTypeState( final BulkSynchronizationSettingsForm settingsForm ) {
        return "removed";
    }

    @Override
    protected String getColumnsState() {
        return "removed";
    }

    @Override
    protected SnowEntityDefinitionType getSnowObjectType() {
        return SnowEntityDefinitionType.ATTACHMENT;
    }

    @Override
    protected void beforeSave( final BulkSynchronizationSettingsForm form ) {
        // The reference-field control is removed on this page, so the value is forced to SYS_IDS
        // just before saving. Every attachment sync is then stored with that type, whatever was
        // posted.
        form.setReferenceFieldType( ReferenceFieldType.SYS_IDS );
    }

}
