/*
 * Configures the bulk settings step for archive attachment synchronizations. It hides the delete
 * type, view synchronization type, reference field type and column sections by returning removed
 * for their states. It also seeds the model with the archive default encoded query from
 * configuration. Before saving, it fixes reference fields to sys_ids, the delete type to none and
 * inherited columns to included.
 */
package com.lordeTia.web.synchronization;

import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.service.mirror.tasks.deletingStrategies.DeleteType;
import com.lordeTia.service.synchronization.task.ReferenceFieldType;
import com.lordeTia.web.breadcrumbs.Breadcrumb;
import com.lordeTia.web.synchronization.form.BulkSynchronizationSettingsForm;

import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("/synchronization/createArchiveAttachment/settings/bulk")
@Breadcrumb(
        key = "breadcrumb.synchronization.createBulk",
        parent = CreateSynchronizationController.class
)
public class CreateBulkSynchronizationSettingsForArchiveAttachmentsController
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
    protected String getReferenceFieldTypeState(BulkSynchronizationSettingsForm settingsForm) {
        return "removed";
    }

    @Override
    protected String getColumnsState() {
        return "removed";
    }

    @Override
    public void init(BulkSynchronizationSettingsForm form, ModelMap model) {
        super.init(form, model);
        // The default query property is read on each init and offered to the page as
        // sncEncodedQuery.
        String defaultQuery = propertiesAccessor.getProperty(
                "lordeTia.replication.archive.defaultSncEncodedQueryWithSysUpdatedOn",
                String.class
        );
        model.addAttribute("sncEncodedQuery", defaultQuery);
    }

    /**
     * These values are set here because their sections are removed from the page, so the form
     * never brings them from the user.
     */
    @Override
    protected void beforeSave(BulkSynchronizationSettingsForm form) {
        form.setReferenceFieldType(ReferenceFieldType.SYS_IDS);
        form.setDeleteType(DeleteType.NONE);
        form.setIncludeInheritedColumns(true);
    }

    @Override
    protected SnowEntityDefinitionType getSnowObjectType() {
        return SnowEntityDefinitionType.ARCHIVE_ATTACHMENT;
    }
}
