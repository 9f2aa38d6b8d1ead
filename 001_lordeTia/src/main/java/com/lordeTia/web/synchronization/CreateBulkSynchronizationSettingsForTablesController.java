/*
 * Configures the bulk-settings page for table synchronizations. It overrides only three hooks of
 * the shared bulk controller: delete type is enabled, view-synchronization type is removed, and
 * the entity type is TABLE. Every other hook keeps the base behavior.
 */
package com.lordeTia.web.synchronization;

import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.web.breadcrumbs.Breadcrumb;
import com.lordeTia.web.synchronization.form.BulkSynchronizationSettingsForm;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("/synchronization/create/settings/bulk")
@Breadcrumb( key = "breadcrumb.synchronization.createBulk", parent = CreateSynchronizationController.class )
public class CreateBulkSynchronizationSettingsForTablesController extends AbstractCreateBulkSynchronizationSettingsController {

    @Override
    protected String getDeleteTypeState( final BulkSynchronizationSettingsForm settingsForm ) {
        return "enabled";
    }

    @Override
    protected String getViewSynchronizationTypeState() {
        return "removed";
    }

    @Override
    protected SnowEntityDefinitionType getSnowObjectType() {
        return SnowEntityDefinitionType.TABLE;
    }
}
