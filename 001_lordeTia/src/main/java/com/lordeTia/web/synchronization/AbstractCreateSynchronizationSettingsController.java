/*
 * Drives the settings step of creating a synchronization, reading the selection stored in the
 * session-held "createForm". Because init is a Spring @ModelAttribute method, it runs before every
 * handler here and fills the model with option lists, view states and a settings form chosen from
 * the session, an updated model form or fresh defaults. showPage renders the page, save validates
 * the form, derives the excluded columns and stores the form in the session before redirecting to
 * the scheduler step, and refresh clears all caches and rebuilds the model. Subclasses supply the
 * object type and may hook in through beforeInit, onShowPage and onSave.
 */
package com.lordeTia.web.synchronization;

import com.aspectworks.awf.messages.MessageContextHolder;
import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.domain.snow.ViewSynchronizationType;
import com.lordeTia.domain.synchronization.AutoSchemaUpdate;
import com.lordeTia.dto.snc.AbstractSncObject;
import com.lordeTia.dto.snc.rotation.TableRotationGroup;
import com.lordeTia.service.mirror.tasks.deletingStrategies.DeleteType;
import com.lordeTia.service.synchronization.task.SncObjectService;
import com.lordeTia.web.AwfUtils;
import com.lordeTia.web.synchronization.controllerSupport.DeleteTypeState;
import com.lordeTia.web.synchronization.form.CreateSynchronizationForm;
import com.lordeTia.web.synchronization.form.SynchronizationSettingsForm;

import java.util.Optional;

import org.springframework.ui.ModelMap;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.SessionAttribute;

public abstract class AbstractCreateSynchronizationSettingsController extends AbstractSynchronizationSettingsController {

    @ModelAttribute
    public void init(@SessionAttribute("createForm") CreateSynchronizationForm form,
                     ModelMap model,
                     @ModelAttribute("synchronizationSettingsForm") SynchronizationSettingsForm modelSettingsForm) {

        // With no selection there is nothing to configure; showPage then redirects back to the
        // first step.
        if(CreateSynchronizationForm.isEmpty(form)) {
            return;
        }

        beforeInit(form.getSelectedObject(), modelSettingsForm);

        model.addAttribute("viewSynchronizationTypes", ViewSynchronizationType.values());
        model.addAttribute("deleteTypeState", DeleteTypeState.get(getSnowObjectType(), modelSettingsForm.getSynchronizationType(), modelSettingsForm.getFormat()));
        this.syncControllerSupport.setModelOfSettingsPage(model, getSnowObjectType(), modelSettingsForm.getFormat(), Optional.empty());
        model.addAttribute("viewType", "createView");
        model.addAttribute("backUrl", "/synchronization/create");
        model.addAttribute("synchronizationName", getSessionAttr("synchronizationName"));
        model.addAttribute("tableName", form.getSelectedObject());
        model.addAttribute("mirrorTableName", getSessionAttr("mirrorTableName"));

        // A form stored by save is present when the user returns from the scheduler step.
        SynchronizationSettingsForm settingsForm = (SynchronizationSettingsForm) getSessionAttr("settingsForm");

        boolean addAllColumns = false;

        if (settingsForm != null) {
            // Removed so the stored form is used only once; later visits fall back to the model
            // form.
            removeSessionAttr("settingsForm");
        } else if(model.get("formUpdated") != null && (Boolean) model.get("formUpdated")) {
            settingsForm = (SynchronizationSettingsForm) model.get("synchronizationSettingsForm");
           
        } else {
            // Fresh entry: defaults apply only here, never to a restored or updated form.
            settingsForm = (SynchronizationSettingsForm) model.get("synchronizationSettingsForm");

            if (SnowEntityDefinitionType.VIEW == form.getEntityType()) {

                if (settingsForm.getSynchronizationType() == null) {
                    // Views default to FULL synchronization when no type has been chosen yet.
                    settingsForm.setSynchronizationType(ViewSynchronizationType.FULL);
                }
            }

            if(AutoSchemaUpdate.isEnabledWithOrWithoutTruncation(settingsForm.getAutoSchemaUpdate())) {
                // All columns are preselected only when auto schema update is enabled (with or
                // without truncation) and at least one such option exists.
                addAllColumns = !syncControllerSupport.getAutoSchemaUpdateOptions().isEmpty();
            }
        }

        setSessionAttr("mirrorDbId", settingsForm.getMirrorDbPriorityId());


        // Applied on every path, so this overrides any value the restored or updated form carried.
        settingsForm.setIncludeInheritedColumns(syncControllerSupport.getDefaultIncludeInheritedColumns());

        initFormData(model, form.getSelectedObject(), settingsForm, addAllColumns, Optional.empty());
        prepareViewFieldsStates(model, settingsForm);

        // A null first argument lists delete types for a new synchronization, which has no
        // identity yet.
        model.addAttribute("deleteTypeItems", getDeleteTypes(null, settingsForm.getMirrorDbPriorityId()));
        model.addAttribute("generateSqlViewState",
            AwfUtils.getEnabledOrHiddenState(form.getEntityType() == SnowEntityDefinitionType.VIEW));
    }

    /**
     * Extension point for subclasses; runs after the empty-form check and before any model setup.
     */
    protected void beforeInit(String sncTableName, SynchronizationSettingsForm modelSettingsForm) {
    }

    protected String getDefaultSynchronizationName() {
        return (String) getSessionAttr("synchronizationName");
    }

    protected String getDefaultMirrorTableName() {
        return (String) getSessionAttr("mirrorTableName");
    }

    protected String getSyncSettingsViewName() {
        return "synchronizationSettings";
    }

    protected void onShowPage(CreateSynchronizationForm createForm, SynchronizationSettingsForm settingsForm) {
    }

    protected void onSave(SynchronizationSettingsForm settingsForm) {
    }

    @RequestMapping
    public String showPage(@ModelAttribute("synchronizationSettingsForm") SynchronizationSettingsForm settingsForm,
                           @SessionAttribute("createForm") CreateSynchronizationForm createForm,
                           ModelMap model) {
        // Guards direct access to this step without completing the first one.
        if(CreateSynchronizationForm.isEmpty(createForm)) {
            MessageContextHolder.getMessageContext().addWarning("application.createSynchronizationForm.createFormSkipped", new Object[0]);
            return "redirect:/synchronization/create";
        }

        Boolean formUpdated = (Boolean) model.getOrDefault("formUpdated", false);

        // Defaults from the session fill the names only on first display: when the mirror table
        // name is blank and the form has not been updated.
        if ((settingsForm.getMirrorTableName() == null || settingsForm.getMirrorTableName().isEmpty()) && !formUpdated) {
            settingsForm.setSynchronizationName(getDefaultSynchronizationName());
            settingsForm.setMirrorTableName(getDefaultMirrorTableName());
        }

        onShowPage(createForm, settingsForm);
        return getSyncSettingsViewName();
    }

    @PostMapping(params = "action=save")
    public String save(@ModelAttribute("synchronizationSettingsForm") SynchronizationSettingsForm form,
                       BindingResult bindingResult,
                       ModelMap model,
                       @SessionAttribute("createForm") CreateSynchronizationForm createForm) {
        // copy values of hidden fields from the create form
        form.fillInHiddenFields(Optional.ofNullable(createForm.getMirrorDbId()),
                    Optional.ofNullable(createForm.getMirrorFsId()),
                    (DeleteType) syncControllerSupport.getDefaultDeleteType(getSnowObjectType()).orElse(null));

        onSave(form);

        SnowEntityDefinitionType entityType = createForm.getEntityType();
       
        // The null passed as the first argument marks this as a new synchronization with no
        // existing record to compare against.
        this.synchronizationValidationService.validateSynchronization(null, entityType, form, bindingResult);

        if (bindingResult.hasErrors()) {
            // Re-adding the submitted form keeps the user's input and errors on the re-rendered
            // page.
            model.addAttribute("synchronizationSettingsForm", form);
            onShowPage(createForm, form);

            return getSyncSettingsViewName();
        }

        final SncObjectService sncObjectService = strategy.find(getSnowObjectType(), SncObjectService.class);
        final AbstractSncObject sncObject = sncObjectService.getSncObject(createForm.getSelectedObject());

        // Excluded columns are every column of the selected object minus the chosen ones; for
        // example, columns {a, b, c} with {a} selected exclude {b, c}.
        form.setToExclude(sncObject.getAllColumns().getColumnsIdentifiers().subtract(form.getToSynchronize()));
        form.setMirrorDbId(createForm.getMirrorDbId());
        // Stored for the scheduler step; init also reuses it when the user comes back to this
        // page.
        setSessionAttr("settingsForm", form);
        setSessionAttr("synchronizationName", form.getSynchronizationName());

        return "redirect:/synchronization/create/scheduler";
    }

    @Override
    protected String getRotationState(String sncTableName, SynchronizationSettingsForm synchronizationSettingsForm) {
        // Rotation applies only to table and archive object types, and only when the service finds
        // a rotation group for the table.
        if (SnowEntityDefinitionType.TABLE_AND_ARCHIVE_SET.contains(getSnowObjectType())) {
            final TableRotationGroup tableRotationGroup = sncService.findTableRotation(sncTableName);
            if (tableRotationGroup != null) {
                return "enabled";
            }
        }
        return "removed";
    }

    @PostMapping(params = "action=refresh")
    public String refresh(@ModelAttribute("synchronizationSettingsForm") SynchronizationSettingsForm form, ModelMap model,
                          @SessionAttribute("createForm") CreateSynchronizationForm createForm) {
        // Every cache is cleared, not just the name caches, so reloaded metadata is fresh.
        cacheService.clearAllCaches();

        // init already ran as a model attribute before this handler; calling it again rebuilds the
        // model from the fresh data.
        init(createForm, model, form);
        model.addAttribute("synchronizationSettingsForm", form);
        onShowPage(createForm, form);

        return getSyncSettingsViewName();
    }
}
