/*
 * Configures the bulk settings step for archive synchronizations. The delete type and view
 * synchronization type sections are removed, the rotation choice is limited to IGNORE, and the
 * model receives the archive default encoded query from configuration. Before saving, rotation,
 * delete type and automatic schema update are fixed, whatever the form submitted.
 */
package com.lordeTia.web.synchronization;

import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.domain.synchronization.AutoSchemaUpdate;
import com.lordeTia.domain.synchronization.Rotation;
import com.lordeTia.service.mirror.tasks.deletingStrategies.DeleteType;
import com.lordeTia.web.breadcrumbs.Breadcrumb;
import com.lordeTia.web.synchronization.form.BulkSynchronizationSettingsForm;

import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("/synchronization/createArchive/settings/bulk")
@Breadcrumb(
        key = "breadcrumb.synchronization.createBulk",
        parent = CreateSynchronizationController.class
)
public class CreateBulkSynchronizationSettingsForArchiveController
    extends AbstractCreateBulkSynchronizationSettingsController {

    @Override
    protected String getDeleteTypeState(BulkSynchronizationSettingsForm settingsForm) {
         return "removed";
    }

    @Override
    protected String getViewSynchronizationTypeState() {
        return "removed";
    }

    @Override
    protected SnowEntityDefinitionType getSnowObjectType() {
        return SnowEntityDefinitionType.ARCHIVE;
    }

    @Override
    protected Rotation[] getRotations() {
        return new Rotation[]{Rotation.IGNORE};
    }

    @Override
    public void init(BulkSynchronizationSettingsForm form, ModelMap model) {
        super.init(form, model);
        String defaultQuery = propertiesAccessor.getProperty(
                "lordeTia.replication.archive.defaultSncEncodedQueryWithSysUpdatedOn",
                String.class
        );
        model.addAttribute("sncEncodedQuery", defaultQuery);
    }

    @Override
    protected void beforeSave(BulkSynchronizationSettingsForm form) {
        // Rotation and delete type match the restricted page, and automatic schema update is set
        // to enabled without truncation.
        form.setRotation(Rotation.IGNORE);
        form.setDeleteType(DeleteType.NONE);
        form.setAutoSchemaUpdate(AutoSchemaUpdate.ENABLED_WITHOUT_TRUNCATION);
    }

}
