/*
 * Configures the generic settings step of the wizard for ARCHIVE synchronizations. beforeInit
 * fixes rotation, delete type and schema-update mode before the base class initializes the form.
 * The default synchronization name and the default mirror table name both append the archive
 * suffix to the base default name. The page uses the archive settings view.
 */
package com.lordeTia.web.synchronization;

import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.domain.synchronization.AutoSchemaUpdate;
import com.lordeTia.domain.synchronization.Rotation;
import com.lordeTia.service.ArchiveConstants;
import com.lordeTia.service.mirror.tasks.deletingStrategies.DeleteType;
import com.lordeTia.web.breadcrumbs.Breadcrumb;
import com.lordeTia.web.synchronization.form.SynchronizationSettingsForm;

import java.util.Objects;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("/synchronization/createArchive/settings")
@Breadcrumb(
        key = "breadcrumb.synchronization.create",
        parent = ListSynchronizationsController.class
)
public class CreateSynchronizationSettingsForArchiveController extends
        AbstractCreateSynchronizationSettingsController {

    /**
     * Runs before the base initialization. Rotation follows the base class's rotation state for
     * the table: "enabled" gives TO_SINGLE_TABLE, and any other value, including null, gives
     * IGNORE.
     */
    @Override
    protected void beforeInit(String sncTableName, SynchronizationSettingsForm settingsForm) {

        // AutoRotate
        boolean rotationEnabled = Objects.equals("enabled", getRotationState(sncTableName, settingsForm));
        settingsForm.setRotation(rotationEnabled ? Rotation.TO_SINGLE_TABLE : Rotation.IGNORE);
        // Deletes are never propagated and schema updates stay on without truncation; these
        // overwrite whatever the form held.
        settingsForm.setDeleteType(DeleteType.NONE);
        settingsForm.setAutoSchemaUpdate(AutoSchemaUpdate.ENABLED_WITHOUT_TRUNCATION);
    }

    @Override
    protected void onSave(SynchronizationSettingsForm settingsForm) {
        settingsForm.setMirrorTableName(settingsForm.getMirrorTableName());
    }

    @Override
    protected SnowEntityDefinitionType getSnowObjectType() {
        return SnowEntityDefinitionType.ARCHIVE;
    }


    @Override
    protected String getDefaultMirrorTableName() {
        // Built the same way as the default synchronization name below, so the two defaults match.
        return ArchiveConstants.appendArchiveSuffix(super.getDefaultSynchronizationName());
    }

    @Override
    protected String getSyncSettingsViewName() {
        return "synchronizationSettingsArchive";
    }

    @Override
    protected String getDefaultSynchronizationName() {
        return ArchiveConstants.appendArchiveSuffix(super.getDefaultSynchronizationName());
    }
}
