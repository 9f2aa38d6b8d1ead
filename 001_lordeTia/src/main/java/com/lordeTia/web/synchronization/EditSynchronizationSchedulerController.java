/*
 * Serves the page that edits scheduling for one synchronization, a comma-separated group of them,
 * or a group handed over in the HTTP session under a conversation id. Each request first rebuilds
 * the model through initFormData, which parses the id string and works out the entity types.
 * showPage then loads the stored schedulers when only one id is given. updateForm sends the posted
 * form back through flash attributes, so showPage shows it again unchanged. save validates the
 * form, takes audit snapshots, hands the form to the scheduler service, wakes the scheduler
 * thread, notifies plugins, audits the before and after states and then redirects.
 */
package com.lordeTia.web.synchronization;

import com.aspectworks.awf.messages.MessageContextHolder;
import com.google.common.collect.Sets;
import com.lordeTia.domain.audit.events.sync.SyncUpdatedEvent;
import com.lordeTia.domain.sncPlugin.SncPluginTopic;
import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.domain.snow.SnowViewEntity;
import com.lordeTia.domain.snow.ViewSynchronizationType;
import com.lordeTia.domain.synchronization.SchedulerEntity;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.service.audit.AuditService;
import com.lordeTia.util.StringUtilsExtension;
import com.lordeTia.web.AwfUtils;
import com.lordeTia.web.breadcrumbs.Breadcrumb;
import com.lordeTia.web.breadcrumbs.EditSchedulerParentProvider;
import com.lordeTia.web.synchronization.controllerSupport.SchedulerFormatter;
import com.lordeTia.web.synchronization.form.SchedulerForm;
import com.lordeTia.web.synchronization.form.SchedulersForm;

import jakarta.servlet.http.HttpSession;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.ListUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

/**
 * The breadcrumb parent comes from EditSchedulerParentProvider rather than a fixed class.
 * synchronizationService, schedulerService, sncPluginExecutor, initSchedulerValidator and validate
 * are not declared here, so they come from the superclass.
 */
@Controller
@Breadcrumb(key = "breadcrumb.synchronization.edit.scheduler", parentProvider = EditSchedulerParentProvider.class)
public class EditSynchronizationSchedulerController extends AbstractSynchronizationSchedulerController {

    /**
     * Used in save only after an isEnabled check; when auditing is disabled, no before or after
     * entities are loaded.
     */
    @Autowired private AuditService auditService;

    /**
     * Turns the scheduler behind each computed run into its display text for the execution
     * schedule preview.
     */
    @Autowired private SchedulerFormatter schedulerFormatter;

    /**
     * Fills the model that every handler relies on: the parsed ids, the joined names, the back
     * link and the entity types that decide which options apply. The ids are stored under both
     * syncIds and synchronizationIds, and getIdsFromModel reads synchronizationIds. A null id
     * string means all synchronizations.
     */
    public void initFormData(String syncIds, ModelMap model, SchedulersForm schedulersForm) {
        model.addAttribute("viewType", "editView");
        Set<Long> ids = parseSyncIds(syncIds);
        model.addAttribute("syncIds", ids);
        setNameAttribute(ids, model);
        setBackUrl(ids, model);
        model.addAttribute("synchronizationIds", ids);
        model.addAttribute("isEdit", true);

        Set<SnowEntityDefinitionType> types = null;
        SynchronizationEntity sync = null;
        // Only a single id needs the entity itself, for its type and, if it is a view, for its
        // view synchronization type.
        if (ids != null && ids.size() == 1) {
            sync = synchronizationService.findById(ids.iterator().next());
        }
        // With null ids the types come from all synchronizations, with one id from that entity,
        // and with several ids from a service query. An empty set matches no branch and leaves
        // types null.
        if (ids == null) {
            types = synchronizationService.getDistinctTypes();
        } else if (ids.size() == 1) {
            types = Sets.newHashSet(sync.getSnowObject().getType());
        } else if (ids.size() > 1) {
            types = synchronizationService.getDistinctTypes(new LinkedList<>(ids));
        }

        // Syncing from an offset is offered only when the types are known and contain no BACKUP.
        // For example, {TABLE} gives the enabled state, while {BACKUP, TABLE} or null types give
        // the removed state.
        model.addAttribute("syncFromOffsetState", AwfUtils.getEnabledOrRemovedState(types != null && !types.contains(SnowEntityDefinitionType.BACKUP)));

        // Hands off to the inherited overload with the derived types and the view type, which is
        // null unless exactly one view synchronization is being edited.
        initFormData(model, types, getViewSynchronizationType(sync), schedulersForm);
    }

    /**
     * Returns null for a missing sync, or when its snow object is not a SnowViewEntity.
     */
    private ViewSynchronizationType getViewSynchronizationType(SynchronizationEntity sync) {
        ViewSynchronizationType viewSynchronizationType = null;
        if (sync != null && sync.getSnowObject() instanceof SnowViewEntity) {
            SnowViewEntity snowViewEntity = (SnowViewEntity) sync.getSnowObject();
            viewSynchronizationType = snowViewEntity.getSynchronizationType();
        }
        return viewSynchronizationType;
    }

    /**
     * Entry point with no ids in the path. The ids come from the form or, failing that, from the
     * session through initSyncIds; when neither has them, the user is sent back to the
     * synchronization list.
     */
    @GetMapping(value = "/synchronization/scheduler")
    public String showPageAllSyncs(
            @ModelAttribute("schedulersForm") SchedulersForm form,
            @ModelAttribute("updateAction") String updateAction,
            ModelMap model, 
            @RequestParam(value = "conversationId", required = false) String conversationId,
            HttpSession httpSession) {

        boolean initialized = initSyncIds(form, conversationId, httpSession);
        if (!initialized) {
            return "redirect:/synchronization";
        }

        // No showScheduleFrom is passed, so this route never computes the execution schedule
        // preview.
        return showPage(form, updateAction, form.getSyncIds(), model, null);
    }

    /**
     * Returns false when the form has no ids and the conversation id, or its session list, is
     * missing or empty.
     */
    private boolean initSyncIds(@ModelAttribute("schedulersForm") SchedulersForm form,
                                @RequestParam(value = "conversationId", required = false) String conversationId,
                                HttpSession httpSession) {
        // Without ids in the form, they are taken (once) from the session entry of the given conversation.
        if (form.getSyncIds() == null) {
            if (conversationId == null) {
                return false;
            }
            
            // Unchecked cast: the session entry is expected to be a List of Long ids.
            List<Long> ids = (List<Long>) httpSession.getAttribute("bulkSchedulerSyncIds-" + conversationId);
            if (ids == null || ids.isEmpty()) {
                return false;
            }
            
            // The entry is removed after one read. A repeat request with the same conversation id
            // and no ids in the form therefore returns false and redirects.
            httpSession.removeAttribute("bulkSchedulerSyncIds-" + conversationId);
            
            // Stored as a comma-joined string, for example [3, 5] becomes "3,5", which is the
            // format parseSyncIds reads.
            form.setSyncIds(StringUtilsExtension.join(ids, ","));
        }
        return true;
    }

    /**
     * Renders the scheduler page, or goes back to the list when the selection mixes backup and
     * replication types.
     */
    @GetMapping(value = "/synchronization/{syncIds}/scheduler")
    public String showPage(
            @ModelAttribute("schedulersForm") SchedulersForm form,
            @ModelAttribute("updateAction") String updateAction,
            @PathVariable String syncIds,
            ModelMap model,
            @RequestParam(name = "showScheduleFrom", required = false) String showScheduleFrom) {
        initFormData(syncIds, model, form);
        initSchedulerValidator(model);

        // Checked after initFormData because it reads the types that the model now holds.
        if (mixingBackupsAndReplications(model)) {
            return "redirect:/synchronization";
        }

        // After the updateForm redirect, the flashed form already carries the user's edits, so
        // nothing is reloaded from the database.
        if ("update".equals(updateAction)) {
            return "scheduler";
        }

        // load from database if not comming from redirect (updateForm method), in other words, when form is initialized first time
        Set<Long> syncIdsModel = getIdsFromModel(model);
        // Stored scheduler settings are loaded only for a single synchronization. For several or
        // all synchronizations, the form keeps whatever was bound.
        if (syncIdsModel != null && syncIdsModel.size() == 1) {
            Long syncId = syncIdsModel.iterator().next();
            SchedulerForm incrementalSchedulerFormFromDb = schedulerService.setUpSchedulerForm(syncId);
            List<SchedulerForm> additionalSchedulerFormsFromDb = schedulerService.setUpCleanAndSynchronizeSchedulerForm(syncId);
            
            form.setIncrementalSchedulerForm(incrementalSchedulerFormFromDb);
            // If the service returns an empty list, the form's additional schedulers stay as bound
            // instead of being replaced.
            if (CollectionUtils.isNotEmpty(additionalSchedulerFormsFromDb)) {
                form.setAdditionalSchedulerForms(additionalSchedulerFormsFromDb);
            }

            form.setPriority(schedulerService.getSchedulerPriority(syncId));

            // The schedule preview is computed only when a start day is requested.
            if (showScheduleFrom != null) {
                loadExecutionSchedule(model, showScheduleFrom, syncId);
            }
        }
        // Runs a second time so the model is rebuilt from the form, which now holds the database
        // values.
        initFormData(syncIds, model, form);

        return "scheduler";
    }

    /**
     * Builds up to 100 upcoming runs as (value, formatted scheduler) pairs and stores them under
     * executionSchedule. A start string that is not in yyyy-MM-dd form is ignored, and the current
     * time is used instead.
     */
    private void loadExecutionSchedule(ModelMap model, String showSchedulerFrom, Long syncId) {
        int executionCount = 100;
        Date from = new Date();
        try {
            if (showSchedulerFrom != null) {
                from = new SimpleDateFormat("yyyy-MM-dd").parse(showSchedulerFrom);
            }
        } catch (Exception ex) {
            // fall back with default date
        }
        
        // The syncId is expected to exist; the entity is reused inside the mapping to reach both
        // scheduler lists.
        SynchronizationEntity sync = synchronizationService.findById(syncId);
        List<Pair<String, String>> executionSchedule =
                schedulerService.computeSchedule(sync, from, executionCount)
                        .stream()
                        .map(it -> {
                            // A run with no scheduler id belongs to the incremental load
                            // scheduler. A run with an id is matched against the additional
                            // schedulers by entity id, and falls back to the incremental one when
                            // nothing matches.
                            SchedulerEntity schedulerToFormat = sync.getIncrementalLoadScheduler();
                            if (it.schedulerId().isPresent()) {
                                schedulerToFormat = sync.getAdditionalSchedulers().stream()
                                        .filter(scheduler -> Objects.equals(it.schedulerId().get(), scheduler.getEntityId()))
                                        .findFirst()
                                        .orElse(schedulerToFormat);
                            }
                            return Pair.of(it.val(), schedulerFormatter.format(schedulerToFormat));
                        })
                        .collect(Collectors.toList());


        model.addAttribute("executionSchedule", executionSchedule);
    }

    /**
     * Reads the types from the syncTypes model attribute; a missing attribute counts as not mixed.
     * Types outside both groups, such as ARCHIVE, belong to neither. For example,
     * {BACKUP_ATTACHMENT, VIEW} adds the error message and returns true, while {BACKUP,
     * BACKUP_ATTACHMENT} returns false.
     */
    private boolean mixingBackupsAndReplications(ModelMap model) {
        final Collection<SnowEntityDefinitionType> types = (Collection<SnowEntityDefinitionType>) model.get("syncTypes");
        if (types == null) {
            return false;
        }
        boolean includesBackups = types.contains(SnowEntityDefinitionType.BACKUP) || types.contains(SnowEntityDefinitionType.BACKUP_ATTACHMENT);
        boolean includesReplications = types.contains(SnowEntityDefinitionType.TABLE)
                || types.contains(SnowEntityDefinitionType.VIEW) || types.contains(SnowEntityDefinitionType.ATTACHMENT);
        if (includesBackups && includesReplications) {
            MessageContextHolder.getMessageContext().addError("application.synchronization.scheduler.mixedBackupAndReplications");
            return true;
        }
        return false;
    }

    /**
     * Variant for the URL without ids. It passes null ids, so the redirect goes back to the page
     * without ids.
     */
    @PostMapping(value = "/synchronization/scheduler", params = {"action=updateForm"})
    public String updateForm(
            @ModelAttribute("schedulersForm") SchedulersForm form,
            BindingResult bindingResult,
            final RedirectAttributes redirectAttrs,
            ModelMap model) {
        return updateForm(null, form, bindingResult, redirectAttrs, model);
    }

    @PostMapping(value = "/synchronization/{syncIds}/scheduler", params = {"action=updateForm"})
    public String updateForm(
            @PathVariable String syncIds,
            @ModelAttribute("schedulersForm") SchedulersForm form,
            BindingResult bindingResult,
            final RedirectAttributes redirectAttrs,
            ModelMap model) {
        initFormData(syncIds, model, form);
        // Flashing the bound form together with updateAction=update lets the next GET show the
        // edited form without reloading it from the database.
        redirectAttrs.addFlashAttribute("schedulersForm", form);
        redirectAttrs.addFlashAttribute("updateAction", "update");

        if (syncIds == null) {
            return "redirect:/synchronization/scheduler";
        }

        return "redirect:/synchronization/" + syncIds + "/scheduler";
    }

    /**
     * Saves the posted schedulers for the ids in the path. When validation fails, the page is
     * rendered again with the submitted values.
     */
    @PostMapping(value = "/synchronization/{syncIds}/scheduler")
    public String save(
            @ModelAttribute("schedulersForm") SchedulersForm schedulersForm,
            BindingResult bindingResult,
            @PathVariable String syncIds,
            ModelMap model) {

        // Blank additional scheduler rows are dropped before the model is built and validation
        // runs, so they neither fail validation nor get saved.
        removeEmptyAdditionalSchedulers(schedulersForm);
        initFormData(syncIds, model, schedulersForm);
        validate(bindingResult, schedulersForm);

        if (bindingResult.hasErrors()) {
            // The validator setup is needed here because the view is rendered directly rather than
            // through showPage.
            initSchedulerValidator(model);
            return "scheduler";
        }

        Map<Long, SynchronizationEntity> syncs = new HashMap<>();

        // syncIdsModel stays null when all synchronizations are meant; in that case
        // syncIdsToConfigure holds every id from the service.
        Set<Long> syncIdsModel = getIdsFromModel(model);
        Set<Long> syncIdsToConfigure = syncIdsModel;
        if (syncIdsToConfigure == null) {
            syncIdsToConfigure = new HashSet<>(synchronizationService.findAllIds());
        }

        // The before-images must be read before configureScheduler changes the entities. Each one
        // is later paired with a fresh read in a SyncUpdatedEvent.
        if (auditService.isEnabled()) {
            for (Long syncId : syncIdsToConfigure) {
                syncs.put(syncId, synchronizationService.findSynchronizationWithDetails(syncId));
            }
        }

        schedulerService.configureScheduler(syncIdsToConfigure, schedulersForm);
        // Comes after configureScheduler, so the thread is poked only once the new configuration
        // has been handed over.
        schedulerService.pokeSchedulerThread();

        if (syncIds == null) {
            MessageContextHolder.getMessageContext().addSuccess("application.editSynchronization.savedAllSyncs");
        } else {
            // The count uses the size of the parsed set, so "3,5,5" reports 2 because duplicates
            // collapse.
            MessageContextHolder.getMessageContext().addSuccess("application.editSynchronization.saved", syncIdsModel.size());
        }

        // Plugins receive the parsed id set, which is null when all synchronizations were saved.
        sncPluginExecutor.execute(SncPluginTopic.SYNCHRONIZATION_DEFINITION, syncIdsModel);

        if (auditService.isEnabled()) {
            for (Long syncId : syncIdsToConfigure) {
                SynchronizationEntity sync = synchronizationService.findSynchronizationWithDetails(syncId);
                auditService.auditEvent(new SyncUpdatedEvent(syncs.get(syncId), sync));
            }
        }

        // A single synchronization returns to its detail page; several or all return to the list.
        if (syncIdsModel != null && syncIdsModel.size() == 1) {
            return "redirect:/synchronization/" + syncIdsModel.iterator().next();
        }
        return "redirect:/synchronization";
    }

    /**
     * Makes sure the additional scheduler list exists, then removes every entry whose isUndefined
     * is true. The list must be mutable for removeIf to work.
     */
    private void removeEmptyAdditionalSchedulers(SchedulersForm schedulersForm) {
        if (schedulersForm.getAdditionalSchedulerForms() == null) {
            schedulersForm.setAdditionalSchedulerForms(new ArrayList<>());
        }
        ListUtils.emptyIfNull(schedulersForm.getAdditionalSchedulerForms()).removeIf(SchedulerForm::isUndefined);
    }

    /**
     * Save without ids in the path: resolves the ids the same way showPageAllSyncs does, then
     * hands the resolved id string to the path-based save.
     */
    @PostMapping(value = "/synchronization/scheduler")
    public String save(
            @ModelAttribute("schedulersForm") SchedulersForm schedulersForm,
            BindingResult bindingResult,
            ModelMap model,
            @RequestParam(value = "conversationId", required = false) String conversationId,
            HttpSession httpSession) {

        boolean initialized = initSyncIds(schedulersForm, conversationId, httpSession);
        if (!initialized) {
            return "redirect:/synchronization";
        }

        return save(schedulersForm, bindingResult, schedulersForm.getSyncIds(), model);
    }

    /**
     * Joins the names of the given ids with ", " in the set's iteration order, so two ids give
     * their two names separated by a comma and a space. Null ids give "all synchronizations".
     */
    private void setNameAttribute(Set<Long> syncIds, ModelMap model) {
        StringBuilder name = new StringBuilder();
        int i = 0;
        if (syncIds != null) {
            for (Long id : syncIds) {
                if (i++ != 0) {
                    name.append(", ");
                }
                name.append(synchronizationService.getSynchronizationName(id));
            }
        } else {
            name.append("all synchronizations");
        }
        model.addAttribute("synchronizationName", name.toString());
    }

    /**
     * A single id links back to its detail page, for example /synchronization/7, stored as a
     * StringBuilder. Any other case links back to the list.
     */
    private void setBackUrl(Set<Long> syncIds, ModelMap model) {
        if (syncIds != null && syncIds.size() == 1) {
            model.addAttribute("backUrl", new StringBuilder("/synchronization/").append(syncIds.toArray()[0]));
        } else {
            model.addAttribute("backUrl", "/synchronization");
        }
    }

    /**
     * Parses a comma-separated id string into a set; null stays null, meaning all
     * synchronizations. Only the whole string is trimmed, empty pieces are skipped and duplicates
     * collapse, so "3,,5,3" gives {3, 5}. A piece that is not a plain number, including one with
     * spaces, makes Long.valueOf throw NumberFormatException.
     */
    private Set<Long> parseSyncIds(String syncIdString) {
        if (syncIdString == null) {
            return null;
        }
        String[] idStringList = syncIdString.trim().split(",");
        return Arrays.stream(idStringList)
                .filter(it -> it != null && !it.isEmpty())
                .map(Long::valueOf)
                .collect(Collectors.toSet());
    }

    /**
     * Reads back the set stored by initFormData through an unchecked cast; it is null when all
     * synchronizations are being edited.
     */
    private Set<Long> getIdsFromModel(ModelMap model) {
        return (Set<Long>) model.get("synchronizationIds");
    }

    /**
     * Validator name prefixes for this edit page: one for the whole form and one for each
     * additional scheduler form.
     */
    @Override
    public String getValidatorNamePrefix() {
        return "editSchedulersForm";
    }

    @Override
    public String getAdditionalSchedulerFormValidatorNamePrefix() {
        return "editSchedulerAdditionalForm";
    }

}
