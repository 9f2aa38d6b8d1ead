/*
 * Configures the bulk-settings page for view synchronizations, where the delete type and
 * synchronization type are shown read-only and held at fixed values. init and beforeSave both set
 * the default delete type and the FULL synchronization type, so the values displayed and the
 * values saved agree.
 */
package com.lordeTia.web.synchronization;

import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.domain.snow.ViewSynchronizationType;
import com.lordeTia.service.mirror.tasks.deletingStrategies.DeleteType;
import com.lordeTia.web.breadcrumbs.Breadcrumb;
import com.lordeTia.web.synchronization.form.BulkSynchronizationSettingsForm;

import java.util.List;

import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("/synchronization/createView/settings/bulk")
@Breadcrumb( key = "breadcrumb.synchronization.createBulk", parent = CreateSynchronizationController.class )
public class CreateBulkSynchronizationSettingsForViewsController extends AbstractCreateBulkSynchronizationSettingsController {

    @Override
    protected String getDeleteTypeState( final BulkSynchronizationSettingsForm settingsForm ) {
        return "readonly";
    }

    @Override
    protected String getViewSynchronizationTypeState() {
        return "readonly";
    }

    @Override
    protected List<DeleteType> getDeleteTypes( final DeleteType currentDeleteType, final Long mirrorDbId ) {
        // The available delete types are looked up for the INCREMENTAL view synchronization type,
        // together with the current delete type and mirror database.
        return availableDeleteTypes.get( getSnowObjectType(), ViewSynchronizationType.INCREMENTAL, currentDeleteType, mirrorDbId );
    }

    @Override
    protected SnowEntityDefinitionType getSnowObjectType() {
        return SnowEntityDefinitionType.VIEW;
    }

    @Override
    public void init( final BulkSynchronizationSettingsForm form, final ModelMap model ) {
        // The base init runs first, so these view-specific values are applied after it. If there
        // is no default delete type, the field is left null.
        super.init( form, model );
        form.setDeleteType( syncControllerSupport.getDefaultDeleteType( getSnowObjectType() ).orElse( null ) );
        form.setSynchronizationType( ViewSynchronizationType.FULL );
        model.addAttribute( "inheritedColumnsCheckboxState", "hidden" );
    }

    // not editable from the GUI - ensure the correct types are always saved
    @Override
    protected void beforeSave( final BulkSynchronizationSettingsForm form ) {
        form.setDeleteType( syncControllerSupport.getDefaultDeleteType( getSnowObjectType() ).orElse( null ) );
        form.setSynchronizationType( ViewSynchronizationType.FULL );
    }

}
