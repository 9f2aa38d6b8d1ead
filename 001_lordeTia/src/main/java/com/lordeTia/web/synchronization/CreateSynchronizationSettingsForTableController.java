/*
 * Configures the generic settings step of the wizard for TABLE synchronizations, using the base
 * class's defaults for names, view and save behaviour. Its only addition runs when the page is
 * shown. It loads the selected ServiceNow object's metadata through the strategy-selected
 * SncObjectService and queues a warning if that object's columns lack "sys_updated_on". The page
 * is still shown, and the user can continue either way.
 */
package com.lordeTia.web.synchronization;

import com.aspectworks.awf.messages.MessageContextHolder;
import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.dto.snc.AbstractSncObject;
import com.lordeTia.service.synchronization.task.SncObjectService;
import com.lordeTia.web.breadcrumbs.Breadcrumb;
import com.lordeTia.web.synchronization.form.CreateSynchronizationForm;
import com.lordeTia.web.synchronization.form.SynchronizationSettingsForm;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("/synchronization/create/settings")
@Breadcrumb(
        key = "breadcrumb.synchronization.create",
        parent = ListSynchronizationsController.class
)
public class CreateSynchronizationSettingsForTableController extends
        AbstractCreateSynchronizationSettingsController{



    @Override
    protected SnowEntityDefinitionType getSnowObjectType() {
        return SnowEntityDefinitionType.TABLE;
    }

    /**
     * Skipped when no object is selected yet. Otherwise the service is looked up by this
     * controller's entity type (TABLE), the object's full column list is fetched, and a missing
     * "sys_updated_on" only adds a message without blocking the step.
     */
    @Override
    protected void onShowPage(CreateSynchronizationForm createForm, SynchronizationSettingsForm settingsForm) {

        // write warning when table has no sys_updated_on column defined
        if (createForm.getSelectedObject() != null) {
            SncObjectService sncObjectService = strategy.find(getSnowObjectType(), SncObjectService.class);
            AbstractSncObject sncObject = sncObjectService.getSncObject(createForm.getSelectedObject());
            if (!sncObject.getAllColumns().containsColumn("sys_updated_on")) {
                MessageContextHolder.getMessageContext().addWarning(
                "application.synchronizationSettingsForm.noSysUpdatedOn"
                );
            }
        }
    }
}
