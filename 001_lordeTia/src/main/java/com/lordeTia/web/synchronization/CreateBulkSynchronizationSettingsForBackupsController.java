/*
 * Configures the bulk-settings page for backup synchronizations, where the chosen backup format
 * decides which other fields apply. initObjectSpecificFormFields fills in missing defaults. The
 * state hooks enable retention period and format, and switch the delete-type and reference-field
 * controls by format. The updateForm action re-renders the page after a format change and resets
 * the reference-field type when CSV is chosen.
 */
package com.lordeTia.web.synchronization;

import com.lordeTia.domain.snow.BackupFormat;
import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.domain.synchronization.AutoSchemaUpdate;
import com.lordeTia.service.synchronization.task.ReferenceFieldType;
import com.lordeTia.web.AwfUtils;
import com.lordeTia.web.breadcrumbs.Breadcrumb;
import com.lordeTia.web.synchronization.form.BulkSynchronizationSettingsForm;

import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("/synchronization/createBackup/settings/bulk")
@Breadcrumb( key = "breadcrumb.synchronization.createBulk", parent = CreateSynchronizationController.class )
public class CreateBulkSynchronizationSettingsForBackupsController extends AbstractCreateBulkSynchronizationSettingsController {

    public static final String VALIDATOR_NAME = "bulkSynchronizationSettingsBackupValidator";

    @Override
    protected SnowEntityDefinitionType getSnowObjectType() {
        return SnowEntityDefinitionType.BACKUP;
    }

    @Override
    protected void initObjectSpecificFormFields( final BulkSynchronizationSettingsForm settingsForm ) {
        if ( settingsForm.getRetentionPeriod() == null ) {
            settingsForm.setRetentionPeriod( propertiesAccessor.getProperty( "lordeTia.replication.backup.retentionPeriod.default", Integer.class ) );
        }

        // When no format is set yet, the form starts as CSV with DISPLAY_VALUES references. A
        // format that is already chosen keeps its current reference type.
        if ( settingsForm.getFormat() == null ) {
            settingsForm.setFormat( BackupFormat.CSV );
            settingsForm.setReferenceFieldType( ReferenceFieldType.DISPLAY_VALUES );
        }

        // XML backups are forced to include inherited columns and to enable automatic schema
        // update. When CSV was just chosen as the default above, this block is skipped.
        if ( settingsForm.getFormat() == BackupFormat.XML ) {
            settingsForm.setIncludeInheritedColumns( true );
            settingsForm.setAutoSchemaUpdate( AutoSchemaUpdate.ENABLED );
        }

        if ( settingsForm.getMirrorDbId() == null ) {
            // Defaults to the primary file-system endpoint rather than a database endpoint.
            settingsForm.setMirrorDbId( mirrorDatabases.findPrimaryFileSystemEndpointId() );
        }
    }

    @Override
    protected String getValidatorName() {
        return VALIDATOR_NAME;
    }

    @Override
    protected String getDeleteTypeState( final BulkSynchronizationSettingsForm settingsForm ) {
        // The null check lets this state be computed without a form. Whether the format is CSV is
        // passed to AwfUtils.isComponentRemoved, so the delete-type control changes with the
        // format.
        return AwfUtils.isComponentRemoved( settingsForm != null && settingsForm.getFormat() == BackupFormat.CSV );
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
        return "enabled";
    }

    @Override
    protected String getReferenceFieldTypeState( final BulkSynchronizationSettingsForm settingsForm ) {
        // The reference-field type is offered only for CSV. For XML or any other format the
        // control is removed.
        if ( settingsForm.getFormat() == BackupFormat.CSV ) {
            return "enabled";
        } else {
            return "removed";
        }
    }

    @PostMapping( params = "action=updateForm" )
    public String updateForm( @ModelAttribute("bulkSynchronizationSettingsForm") final BulkSynchronizationSettingsForm settingsForm, final ModelMap model ) {
        model.addAttribute( "formUpdated", true );

        // Switching to CSV resets the reference-field type to DISPLAY_VALUES, the same value a new
        // form gets. showPage then re-renders the page with formUpdated set in the model.
        if ( settingsForm.getFormat() == BackupFormat.CSV ) {
            settingsForm.setReferenceFieldType( ReferenceFieldType.DISPLAY_VALUES );
        }

        return showPage( settingsForm, model );
    }
}
