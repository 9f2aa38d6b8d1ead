/*
 * Configures the bulk-settings page for backup-attachment synchronizations on top of the shared
 * bulk controller. initObjectSpecificFormFields fills in missing defaults, and getValidatorName
 * selects a dedicated validator. Among the fields its state hooks cover, only the retention period
 * stays enabled. beforeSave pins the values whose controls are removed.
 */
package com.lordeTia.web.synchronization;

import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.service.mirror.tasks.deletingStrategies.DeleteType;
import com.lordeTia.service.synchronization.task.ReferenceFieldType;
import com.lordeTia.web.breadcrumbs.Breadcrumb;
import com.lordeTia.web.synchronization.form.BulkSynchronizationSettingsForm;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("/synchronization/createBackupAttachment/settings/bulk")
@Breadcrumb( key = "breadcrumb.synchronization.createBulk", parent = CreateSynchronizationController.class )
public class CreateBulkSynchronizationSettingsForBackupAttachmentsController extends AbstractCreateBulkSynchronizationSettingsController {

    /**
     * Name returned by getValidatorName to select the validator for this page.
     */
    public static final String VALIDATOR_NAME = "bulkSynchronizationSettingsBackupAttachmentValidator";

    @Override
    protected SnowEntityDefinitionType getSnowObjectType() {
        return SnowEntityDefinitionType.BACKUP_ATTACHMENT;
    }

    @Override
    protected void initObjectSpecificFormFields( final BulkSynchronizationSettingsForm settingsForm ) {
        // Defaults are applied only to fields that are still null, so values already on the form
        // are kept. The retention period comes from the
        // lordeTia.replication.backup.retentionPeriod.default property, read as an Integer.
        if ( settingsForm.getRetentionPeriod() == null ) {
            settingsForm.setRetentionPeriod( propertiesAccessor.getProperty( "lordeTia.replication.backup.retentionPeriod.default", Integer.class ) );
        }

        if ( settingsForm.getMirrorDbId() == null ) {
            // Unlike the backups controller, which picks the primary file-system endpoint, this
            // one uses findPrimaryDbOrFsId.
            settingsForm.setMirrorDbId( mirrorDatabases.findPrimaryDbOrFsId() );
        }
    }

    @Override
    protected String getValidatorName() {
        return VALIDATOR_NAME;
    }

    @Override
    protected String getDeleteTypeState( final BulkSynchronizationSettingsForm settingsForm ) {
        return "removed";
    }

    @Override
    protected String getViewSynchronizationTypeState() {
        return "removed";
    }

    @Override
    protected String getRetentionPeriodState() {
        return "enabled";
    }

    @Override
    protected String getFormatState() {
        return "removed";
    }

    @Override
    protected String getReferenceFieldTypeState( final BulkSynchronizationSettingsForm settingsForm ) {
        return "removed";
    }

    @Override
    protected void beforeSave( final BulkSynchronizationSettingsForm form ) {
        // The reference-field type and delete type have no control on this page, so they are fixed
        // to SYS_IDS and NONE before saving.
        form.setReferenceFieldType( ReferenceFieldType.SYS_IDS );
        form.setDeleteType( DeleteType.NONE );
    }

    @Override
    protected String getColumnsState() {
        return "removed";
    }

}
