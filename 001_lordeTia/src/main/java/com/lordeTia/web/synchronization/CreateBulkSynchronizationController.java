/*
 * Drives the first step of the bulk creation wizard, where the user picks a workflow, resource
 * type, data format and a set of ServiceNow objects. Every request first clears the single-sync
 * wizard's session forms and prepares a fresh single-create form. The GET path restores previously
 * selected objects from the session copy of the bulk form and then builds the model. A valid POST
 * stores the bulk form in the session for the settings step. The updateForm and refresh actions
 * redirect back to the GET page with the chosen options as request parameters.
 */
package com.lordeTia.web.synchronization;

import com.google.common.collect.ImmutableList;
import com.lordeTia.domain.snow.DataFormat;
import com.lordeTia.domain.snow.DataFormats;
import com.lordeTia.web.breadcrumbs.Breadcrumb;
import com.lordeTia.web.synchronization.controllerSupport.CreateSynchronizationControllerSupport;
import com.lordeTia.web.synchronization.controllerSupport.page.BulkSyncSettingsPage;
import com.lordeTia.web.synchronization.form.BulkCreateForm;
import com.lordeTia.web.synchronization.form.CreateSynchronizationForm;
import com.lordeTia.web.utils.ParamUtils;

import java.util.List;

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
@RequestMapping(CreateBulkSynchronizationController.PAGE_URL)
@Breadcrumb(
        key = "breadcrumb.synchronization.createBulk",
        parent = CreateSynchronizationController.class
)
public class CreateBulkSynchronizationController extends AbstractCreateSynchronizationController {

    public static final String CREATE_SYNCHRONIZATION_VIEW_NAME = "createBulkSynchronization";
    public static final String PAGE_URL = "/synchronization/create/bulk";
    public static final String VALIDATOR_FOR_TABLES_NAME = "bulkCreateSynchronizationForTablesValidator";
    public static final String VALIDATOR_FOR_VIEWS_NAME = "bulkCreateSynchronizationForViewsValidator";

    /**
     * Runs before every handler of this controller, so createForm and settingsForm leave the
     * session on each request, including the redirected GETs.
     */
    @ModelAttribute
    public void initEntityTypeItems(ModelMap model) {
        removeSessionAttributes("createForm", "settingsForm");
        model.addAttribute("createSynchronizationForm", new CreateSynchronizationForm(getDefaultWorkflow()));
    }

    /**
     * Resource type and data format are normalized against the workflow first, so the lists and
     * endpoint visibility below are computed from consistent values. A null selection is passed to
     * the base class as an empty list.
     */
    public void initModel(ModelMap model, BulkCreateForm form) {

        form.setResourceType(ServiceNowResourceType.normalize(form.getResourceType(), form.getWorkflow()));
        form.setDataFormat(DataFormats.normalizeDataFormat(form.getWorkflow(), form.getResourceType(), form.getDataFormat()));

        List<String> selectedObjectAsList = form.getSelectedObjects() != null ? form.getSelectedObjects() : List.of();

        super.initModel(model, selectedObjectAsList, form.getWorkflow(), form.getResourceType(), form.getDataFormat());

        // Resource types depend only on the workflow, while data formats depend on both workflow
        // and resource type; each list is also turned into option descriptions for the template.
        ImmutableList<CreateSynchronizationControllerSupport.ItemHolder<ServiceNowResourceType>> serviceNowResourceTypes =
                createSyncControllerSupport.getAvailableServiceNowResourceTypes(form.getWorkflow());

        ImmutableList<CreateSynchronizationControllerSupport.ItemHolder<DataFormat>> dataFormats =
                createSyncControllerSupport.getAvailableDataFormats(form.getWorkflow(), form.getResourceType());

        model.addAttribute(
                "workflows",
                createSyncControllerSupport.getAvailableWorkflows(false)
        );
        model.addAttribute(
                "serviceNowResourceTypes",
                serviceNowResourceTypes
        );

        model.addAttribute(
               "serviceNowResourceTypesOptionDescriptions",
               createSyncControllerSupport.toOptionDescriptions(serviceNowResourceTypes)
        );

        model.addAttribute(
                "dataFormats",
                dataFormats
        );

        model.addAttribute(
                "dataFormatsOptionDescriptions",
                createSyncControllerSupport.toOptionDescriptions(dataFormats)
        );

        endpointVisibility.setupModelForCreateSyncPage(
                model,
                formToEntityType.getEntityType(form.getWorkflow(), form.getResourceType()),
                form.getDataFormat()
        );

    }

    /**
     * Supplies the bulkCreateForm instance that request parameters are bound onto, starting from
     * the default workflow.
     */
    @ModelAttribute(value = "bulkCreateForm")
    public BulkCreateForm bulkCreateForm() {
        return new BulkCreateForm(getDefaultWorkflow());
    }

    @GetMapping
    public String showPage(BulkCreateForm form, ModelMap model, @RequestParam(required = false) String object) {

        //maintain session objects across re-renderings
        if (getSessionAttr("bulkCreateForm") != null) {
            // Selected objects are taken from the session only when the request brought none and
            // the session copy has some, so a selection in the request wins.
            if (form.getSelectedObjects() == null || form.getSelectedObjects().isEmpty()) {
                BulkCreateForm bulkCreateFormSession = (BulkCreateForm) getSessionAttr("bulkCreateForm");
                if (bulkCreateFormSession.getSelectedObjects() != null && !bulkCreateFormSession.getSelectedObjects().isEmpty()) {
                    form.setSelectedObjects(bulkCreateFormSession.getSelectedObjects());
                }
            }
        }

        // The session copy is dropped once it has been read, so it serves a single re-render.
        removeSessionAttr("bulkCreateForm");

        initModel(model, form);

        // entityItems is read back from the model after initModel. The object parameter is added
        // to the selection only if it names one of those items; for example, ?object=incident adds
        // incident when incident is listed.
        @SuppressWarnings("unchecked")
        List<String> objectNames = (List<String>) model.get("entityItems");

        if (object != null && objectNames.contains(object)) {
            form.getSelectedObjects().add(object);
        }

        return CREATE_SYNCHRONIZATION_VIEW_NAME;
    }

    @PostMapping
    public String save(BulkCreateForm form, BindingResult result, ModelMap model) {
        // The form is checked with the views validator for views and the tables validator otherwise.
        // On errors the resource type's names are added again before initModel and the page is
        // re-rendered.
        Validator validator = getValidator(form.getResourceType() == ServiceNowResourceType.VIEW ? VALIDATOR_FOR_VIEWS_NAME : VALIDATOR_FOR_TABLES_NAME);
        validator.validate(form, result);
        if (result.hasErrors()) {
            model.addAttribute("bulkCreateForm", form);
            model.addAttribute("entityItems", getObjectNames(form.getResourceType()).getNames());
            initModel(model, form);
            return CREATE_SYNCHRONIZATION_VIEW_NAME;
        }

        // The entity type is derived from workflow and resource type; it also picks which settings
        // page the redirect targets.
        form.setEntityType(formToEntityType.getEntityType(form.getWorkflow(), form.getResourceType()));

        // Storing the form hands its choices to the settings step, and removing bulkSettingsForm
        // makes that step start from a fresh settings form.
        setSessionAttr("bulkCreateForm", form);
        removeSessionAttr("bulkSettingsForm");
        return "redirect:" + BulkSyncSettingsPage.urlFromSnowDefinitionType(form.getEntityType());
    }

    /**
     * Chosen by the action=updateForm parameter. Storing the form in the session lets the GET page
     * restore the selected objects after the redirect, while the other options travel as URL
     * parameters.
     */
    @PostMapping(params = "action=updateForm")
    public String updateForm(
            @ModelAttribute("bulkCreateForm") BulkCreateForm form,
            ModelMap model
    ) {
        setSessionAttr("bulkCreateForm", form);
        return this.getRedirectUrl(form);
    }

    /**
     * Clears the metadata cache so the object lists load again on the redirected GET. Unlike
     * updateForm, it does not store the current form in the session.
     */
    @PostMapping(params = "action=refresh")
    public String refresh(
            @ModelAttribute("bulkCreateForm") BulkCreateForm form,
            ModelMap model
    ) {
        clearMetaDataCache();
        return this.getRedirectUrl(form);
    }

    /**
     * Builds the GET URL from workflow, dataFormat, resourceType, mirrorDbId and mirrorFsId, so
     * the page re-renders with these choices.
     */
    private String getRedirectUrl(BulkCreateForm form) {
        return "redirect:"
                + PAGE_URL
                + ParamUtils.createParams(
                "workflow", form.getWorkflow(),
                "dataFormat", form.getDataFormat(),
                "resourceType", form.getResourceType(),
                "mirrorDbId", form.getMirrorDbId(),
                "mirrorFsId", form.getMirrorFsId()
        );
    }
}
