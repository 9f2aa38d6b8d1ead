/*
 * Handles the last step of the create-synchronization wizard. It reads the entity type and
 * settings that earlier steps left in the session ("createForm", "settingsForm",
 * "synchronizationName"). It renders the scheduler page, and on save it merges those session forms
 * with the posted scheduler form into one NewSynchronizationDto, which it submits through
 * ApiSynchronizationController. GET shows the page, and the "updateForm" post round-trips the form
 * through a flash redirect. A successful save clears the wizard's session state, seeds a fresh
 * createForm for the next synchronization, queues a success message and redirects to the
 * synchronization list.
 */
package com.lordeTia.web.synchronization;

import com.aspectworks.awf.messages.MessageContextHolder;
import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.domain.synchronization.SchedulerDefinitionType;
import com.lordeTia.dozer.SchedulerMapper;
import com.lordeTia.dozer.SyncMapper;
import com.lordeTia.service.LordeTiaException;
import com.lordeTia.util.FileSystemUtils;
import com.lordeTia.web.AwfUtils;
import com.lordeTia.web.api.ApiSynchronizationController;
import com.lordeTia.web.api.dto.ExistingSynchronizationDto;
import com.lordeTia.web.api.dto.NewSynchronizationDto;
import com.lordeTia.web.api.dto.SchedulerDto;
import com.lordeTia.web.api.dto.SynchronizationCreateRequestDto;
import com.lordeTia.web.api.dto.SynchronizationGetResponseDto;
import com.lordeTia.web.breadcrumbs.Breadcrumb;
import com.lordeTia.web.common.DebugInfo;
import com.lordeTia.web.synchronization.controllerSupport.page.SyncSettingsPage;
import com.lordeTia.web.synchronization.form.CreateSynchronizationForm;
import com.lordeTia.web.synchronization.form.SchedulerForm;
import com.lordeTia.web.synchronization.form.SchedulersForm;
import com.lordeTia.web.synchronization.form.SynchronizationSettingsForm;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.collections4.ListUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.validation.BeanPropertyBindingResult;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.SessionAttribute;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

@Controller
@RequestMapping("/synchronization/create/scheduler")
@Breadcrumb(
        key = "breadcrumb.synchronization.create",
        parent = ListSynchronizationsController.class
)
public class CreateSynchronizationSchedulerController extends AbstractSynchronizationSchedulerController {

    @Autowired
    private ApiSynchronizationController api;

    @Autowired
    private SchedulerMapper schedulerMapper;

    @Autowired
    private SyncMapper syncMapper;

    /**
     * Builds the shared page model for both GET and a failed save. createForm is read from the
     * session and dereferenced, so it must already be there. The passed schedulersForm may be
     * changed in place, which is why save() calls this before validating.
     */
    public void initModel(ModelMap model, SchedulersForm schedulersForm) {
        model.addAttribute("viewType","createView");
        model.addAttribute("synchronizationName", getSessionAttr("synchronizationName"));

        CreateSynchronizationForm createForm = getSessionAttr("createForm");
        SynchronizationSettingsForm settingsForm = getSessionAttr("settingsForm");

        initBackButtonUrl(model);

        // The set holds only the single entity type chosen in the create form; the BACKUP checks
        // and initFormData work on this set.
        Set<SnowEntityDefinitionType> types = new HashSet<>(Collections.singletonList(createForm.getEntityType()));

        // preselect Every month scheduler when Incremental scheduler not filled/undefined - used when defining Archive/Archive Attachment
        if (SnowEntityDefinitionType.ARCHIVE_AND_ARCHIVE_ATTACHMENT_SET.contains(createForm.getEntityType()) &&
                (schedulersForm.getIncrementalSchedulerForm() == null || schedulersForm.getIncrementalSchedulerForm().getSchedulerType() == null)) {
            // A missing incremental form is created first so the MONTHLY type has somewhere to go.
            // Example: an ARCHIVE entity with no scheduler type posted ends up validated and saved
            // as MONTHLY.
            if (schedulersForm.getIncrementalSchedulerForm() == null) {
                schedulersForm.setIncrementalSchedulerForm(new SchedulerForm());
            }
            schedulersForm.getIncrementalSchedulerForm().setSchedulerType(SchedulerDefinitionType.MONTHLY);
        }

        // The sync-from-offset control is enabled for every entity type except BACKUP and
        // BACKUP_ATTACHMENT, which get the removed state.
        model.addAttribute("syncFromOffsetState", AwfUtils.getEnabledOrRemovedState(
                !types.contains(SnowEntityDefinitionType.BACKUP) && !types.contains(SnowEntityDefinitionType.BACKUP_ATTACHMENT)));

        // settingsForm can be absent from the session here, so a null synchronization type is
        // passed instead of failing.
        initFormData(model, types, settingsForm != null ? settingsForm.getSynchronizationType() : null, schedulersForm);
    }

    /**
     * Falls back to "#" when the session has no createForm or no entity type yet, so the page
     * still renders a back link.
     */
    public void initBackButtonUrl(ModelMap model) {
        CreateSynchronizationForm form = getSessionAttr("createForm");
        String url = "#";
        if(form != null && form.getEntityType() != null) {
            url = SyncSettingsPage.urlFromSnowDefinitionType(form.getEntityType());
        }
        model.addAttribute("backUrl", url);
    }

    @GetMapping
    public String showPage(@ModelAttribute("schedulersForm") SchedulersForm form, ModelMap model ) {
        initModel(model, form);
        initSchedulerValidator(model);

        return "scheduler";
    }

    /**
     * Stores the posted form as a flash attribute and redirects to GET, where it comes back as the
     * "schedulersForm" model attribute; binding errors are not checked on this path.
     */
    @PostMapping(params="action=updateForm")
    public String updateForm(
            @ModelAttribute("schedulersForm") SchedulersForm form,
            BindingResult bindingResult,
            ModelMap model,
            final RedirectAttributes redirectAttrs) {

        redirectAttrs.addFlashAttribute("schedulersForm", form);
        return "redirect:/synchronization/create/scheduler";
    }

    @PostMapping
    public String save(
            @SessionAttribute(value="createForm") CreateSynchronizationForm createForm,
            @SessionAttribute(value="settingsForm") SynchronizationSettingsForm settingsForm,
            @ModelAttribute("schedulersForm") SchedulersForm form,
            BindingResult bindingResult,
            ModelMap model,
            HttpServletRequest request,
            HttpServletResponse response)  {


        // Undefined additional scheduler rows are dropped before the model is built and before
        // validation, so blank rows neither fail validation nor become DTOs.
        removeEmptyAdditionalSchedulers(form);

        initModel(model, form);

        validate(bindingResult, form);

        // On errors the page is redisplayed with the form under "schedulerForm" as well, and no
        // API call or session cleanup happens.
        if (bindingResult.hasErrors()) {
            model.addAttribute("schedulerForm", form);
            initSchedulerValidator(model);

            return "scheduler";
        }


        NewSynchronizationDto sync = new NewSynchronizationDto();
        sync.setScheduler(new SchedulerDto());
        sync.setSchedulerPriority(form.getPriority());
        sync.setRunImmediately(form.isRunImmediately());

        // regarding ArchiveAttachment, Attachment is synchronized into separate dir, defaults to sync name
        if (SnowEntityDefinitionType.ATTACHMENT_AND_ARCHIVE_ATTACHMENT_SET.contains(createForm.getEntityType())) {
            sync.setLocalDir(FileSystemUtils.sanitizeFilename(settingsForm.getSynchronizationName()));
        }

        // Both mappers write into the same DTO in turn, then the incremental scheduler form fills
        // the SchedulerDto created above.
        syncMapper.createFormToNewSyncDto(createForm, sync);
        syncMapper.syncSettingsFormToNewSyncDto(settingsForm, sync);
        schedulerMapper.fromFormToDto(form.getIncrementalSchedulerForm(), sync.getScheduler());
        // The additional schedulers list is always a new list; a null form list counts as empty,
        // so the DTO never carries null here.
        sync.setAdditionalSchedulers(new ArrayList<>());
        ListUtils.emptyIfNull(form.getAdditionalSchedulerForms())
                .forEach(it -> sync.getAdditionalSchedulers().add(schedulerMapper.fromFormToDto(it)));

        SynchronizationCreateRequestDto createReq = new SynchronizationCreateRequestDto(sync);
        // Any result other than a SynchronizationGetResponseDto (for example an error body) aborts
        // with the result text in the message, before the session is touched, so the wizard state
        // survives for a retry.
        Object result = api.createSynchronization("v2", createReq, new BeanPropertyBindingResult(createReq, "createSynchronization"), response);
        if (!(result instanceof SynchronizationGetResponseDto)) {
            throw new LordeTiaException("Could not create synchronization. Response from API: " + result);
        }

        // Done, cleanup
        removeSessionAttr("createForm");
        removeSessionAttr("settingsForm");
        removeSessionAttr("synchronizationName");
        removeSessionAttr("mirrorTableName");
        removeSessionAttr("mirrorDbId");

        // if we create next sync from the same table, reuse Workflow, ResourceType and DataFormat
        // reset Entity Type - to display create sync home page
        setSessionAttr("createForm", new CreateSynchronizationForm(createForm.getWorkflow(),
                createForm.getResourceType(),
                createForm.getDataFormat()));

        ExistingSynchronizationDto createdSync = ((SynchronizationGetResponseDto) result).getSync();
        // The message receives the context path, new id and name, presumably to build a link to
        // the created synchronization.
        MessageContextHolder.getMessageContext().addSuccess("application.schedulerForm.message.createdSuccessfully",
                 request.getContextPath(), createdSync.getId().toString(), createdSync.getName());

        // store new synchronization ID in session
        DebugInfo.storeInSession(request, "LordeTiaDebugInfoAfterSyncCreated", "NewSyncId", createdSync.getId().toString());
        return "redirect:/synchronization";
    }

    private void removeEmptyAdditionalSchedulers(SchedulersForm schedulersForm) {

        // A null list stays null; ListUtils.emptyIfNull just makes removeIf run on an empty list.
        ListUtils.emptyIfNull(schedulersForm.getAdditionalSchedulerForms()).removeIf(SchedulerForm::isUndefined);
    }

    @Override
    public String getValidatorNamePrefix() {
        return "createSchedulersForm";
    }

    @Override
    public String getAdditionalSchedulerFormValidatorNamePrefix() {
        return "createSchedulerAdditionalForm";
    }

}
