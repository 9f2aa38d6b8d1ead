/*
 * Drives the first step of creating a synchronization: choosing the workflow, resource type, data
 * format, mirror target and object. showPage prepares the form, restoring earlier choices from the
 * session, and initModel normalizes it before building the model. A post either validates and
 * redirects to the settings page for the resolved entity type, returns to a create page after a
 * form update or metadata refresh, or moves to bulk creation with the choices passed as URL
 * parameters. The createForm session attribute written by save is what initCreateForm reads back
 * on a later visit.
 */
package com.lordeTia.web.synchronization;

import com.lordeTia.domain.snow.DataFormats;
import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.mirrordb.MirrorDatabases;
import com.lordeTia.web.breadcrumbs.Breadcrumb;
import com.lordeTia.web.synchronization.controllerSupport.page.CreateSyncPage;
import com.lordeTia.web.synchronization.controllerSupport.page.SyncSettingsPage;
import com.lordeTia.web.synchronization.form.CreateSynchronizationForm;
import com.lordeTia.web.utils.ParamUtils;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.validation.BindingResult;
import org.springframework.validation.Validator;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
@RequestMapping("/synchronization/create")
@Breadcrumb( key = "breadcrumb.synchronization.create", parent = ListSynchronizationsController.class )
public class CreateSynchronizationController extends AbstractCreateSynchronizationController {
    public static final String CREATE_SYNCHRONIZATION_VIEW_NAME = "createSynchronization";
    public static final String FULL_VALIDATOR = "createSynchronizationFullValidator";

    @Autowired private MirrorDatabases mirrorDatabases;

    public void initModel( final ModelMap model, CreateSynchronizationForm form ) {
        // The resource type is normalized first because the data-format normalization takes the
        // already normalized resource type as input.
        form.setResourceType( ServiceNowResourceType.normalize( form.getResourceType(), form.getWorkflow() ) );
        form.setDataFormat( DataFormats.normalizeDataFormat( form.getWorkflow(), form.getResourceType(), form.getDataFormat() ) );
        // With no mirror chosen, the primary database endpoint is used.
        if ( form.getMirrorDbId() == null ) {
            form.setMirrorDbId( mirrorDatabases.findPrimaryDatabaseEndpointId() );
        }
        // List.of rejects null elements, so a missing selection becomes an empty list instead of a
        // one-element list.
        List<String> selectedObjectAsList = form.getSelectedObject() != null ? List.of( form.getSelectedObject() ) : List.of();
        super.initModel( model, selectedObjectAsList, form.getWorkflow(), form.getResourceType(), form.getDataFormat() );
    }

    private void initCreateForm( final CreateSynchronizationForm form ) {
        // The settings form is dropped from the session on every visit, before the early return,
        // so a new pass starts without earlier settings.
        removeSessionAttributes( "settingsForm" );
        // When CreateSynchronizationForm.isEmpty is false, the request's form is used unchanged.
        // Only an empty form is filled from the session or from defaults, and only that path sets
        // the entity type here.
        if ( !CreateSynchronizationForm.isEmpty( form ) ) {
            return;
        }
        CreateSynchronizationForm sessionForm = getSessionAttr( "createForm", CreateSynchronizationForm.class );
        // Restores the choices that save stored under createForm. The selected object is not
        // copied back.
        if ( sessionForm != null ) {
            form.setWorkflow( sessionForm.getWorkflow() );
            form.setResourceType( sessionForm.getResourceType() );
            form.setDataFormat( sessionForm.getDataFormat() );
            form.setMirrorDbId( sessionForm.getMirrorDbId() );
            form.setMirrorFsId( sessionForm.getMirrorFsId() );
        } else {
            form.setWorkflow( getDefaultWorkflow() );
        }
        form.setEntityType( formToEntityType.getEntityType( form.getWorkflow(), form.getResourceType() ) );
    }

    @GetMapping
    public String showPage( @ModelAttribute("createSynchronizationForm") CreateSynchronizationForm form, ModelMap model,
                            @RequestParam(value = "refreshTableNames", required = false, defaultValue = "false")
                            boolean refreshTableNames ) {
        if ( refreshTableNames ) {
            clearMetaDataCache();
        }
        initCreateForm( form );
        initModel( model, form );
        return CREATE_SYNCHRONIZATION_VIEW_NAME;
    }

    @PostMapping
    public String save( CreateSynchronizationForm form, BindingResult result, ModelMap model ) {
        Validator validator = getValidator( FULL_VALIDATOR );
        validator.validate( form, result );
        // On errors, the form and the list of table names are put in the model and the same view
        // is rendered, so the user's input is kept.
        if ( result.hasErrors() ) {
            model.addAttribute( "createSynchronizationForm", form );
            model.addAttribute( "entityItems", sncService.findTableNames().getNames() );
            initModel( model, form );
            return CREATE_SYNCHRONIZATION_VIEW_NAME;
        }

        // The form is stored so initCreateForm can restore it later. The selected object is stored
        // as both synchronizationName and mirrorTableName.
        setSessionAttr( "createForm", form );
        setSessionAttr( "synchronizationName", form.getSelectedObject() );
        setSessionAttr( "mirrorTableName", form.getSelectedObject() );

        form.setEntityType( formToEntityType.getEntityType( form.getWorkflow(), form.getResourceType() ) );
        // The entity type resolved from the workflow and resource type picks the settings page
        // URL.
        return "redirect:" + SyncSettingsPage.urlFromSnowDefinitionType( form.getEntityType() );
    }

    @PostMapping( params = "action=updateForm" )
    public String updateForm( @ModelAttribute("createSynchronizationForm") CreateSynchronizationForm form,
                               BindingResult result, ModelMap model ) {
        form.setEntityType( formToEntityType.getEntityType( form.getWorkflow(), form.getResourceType() ) );
        return getRedirectUrl( form );
    }

    @PostMapping( params = "action=refresh" )
    public String refresh( @ModelAttribute("createSynchronizationForm") CreateSynchronizationForm form,
                              BindingResult result, ModelMap model ) {
        clearMetaDataCache();
        form.setEntityType( formToEntityType.getEntityType( form.getWorkflow(), form.getResourceType() ) );
        return getRedirectUrl( form );
    }

    @PostMapping( params = "action=bulkCreate" )
    public String goToBulkCreate( @ModelAttribute("createSynchronizationForm") CreateSynchronizationForm form,
                              BindingResult result, ModelMap model ) {
        // Removing the old bulk-create form means none from an earlier visit is left in the
        // session when the bulk page opens.
        removeSessionAttr( "bulkCreateForm" );
        form.setEntityType( formToEntityType.getEntityType( form.getWorkflow(), form.getResourceType() ) );
        return "redirect:/synchronization/create/bulk" + ParamUtils.createParams(
                "workflow", form.getWorkflow(),
                "dataFormat", form.getDataFormat(),
                "resourceType", form.getResourceType(),
                "selectedObject", form.getSelectedObject(),
                "mirrorDbId", form.getMirrorDbId()
        );
    }

    /**
     * Returns to the plain create page when the workflow and resource type resolve to no entity
     * type. Otherwise CreateSyncPage.urlFromForm builds the target from the whole form.
     */
    private String getRedirectUrl( final CreateSynchronizationForm form ) {
        SnowEntityDefinitionType entityType = formToEntityType.getEntityType( form.getWorkflow(), form.getResourceType() );
        if ( entityType == null ) {
            // incomplete form data
            return "redirect:/synchronization/create";
        }
        return "redirect:" + CreateSyncPage.urlFromForm( form );
    }
}
