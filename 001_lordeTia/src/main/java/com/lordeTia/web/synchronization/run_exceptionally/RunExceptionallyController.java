/*
 * Backs the page that runs a chosen action on one synchronization on request. Before each handler,
 * Spring calls runExceptionallyForm to build a form prefilled from the stored synchronization,
 * then binds the submitted request parameters onto it, so posted values override those defaults.
 * GET and the updateForm post only re-render. The execute post validates, runs the action through
 * the SafeGuard, and then either redirects to the synchronization detail page or re-renders with
 * errors. Every render goes through prepareModel, which derives option lists and per-field enabled
 * or removed states from the selected action and the synchronization's settings.
 */
package com.lordeTia.web.synchronization.run_exceptionally;

import com.aspectworks.awf.messages.MessageContextHolder;
import com.lordeTia.domain.snow.BackupFormat;
import com.lordeTia.domain.snow.BackupSupport;
import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.domain.synchronization.Option;
import com.lordeTia.domain.synchronization.SchedulerPriority;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.domain.synchronization.options.UseTmpTablesOptions;
import com.lordeTia.mirrordb.guard.SafeGuard;
import com.lordeTia.mirrordb.guard.SafeGuardToken;
import com.lordeTia.service.ResolvableMessageContext;
import com.lordeTia.service.mirror.db.CleanAndSyncToTmpTableProvider;
import com.lordeTia.service.strategy.Strategy;
import com.lordeTia.service.synchronization.SynchronizationService;
import com.lordeTia.service.synchronization.action.SynchronizationActionService;
import com.lordeTia.service.synchronization.feature_check.DatabaseCheckUpdated;
import com.lordeTia.service.synchronization.feature_check.DiffCheckUpdated;
import com.lordeTia.service.synchronization.settings.DatabaseUpdate;
import com.lordeTia.system.properties.PropertiesAccessor;
import com.lordeTia.web.AwfUtils;
import com.lordeTia.web.breadcrumbs.Breadcrumb;
import com.lordeTia.web.settings.form.EnabledDisabledEnum;
import com.lordeTia.web.support.DateParsingSupport;
import com.lordeTia.web.support.SnowObjectTypeHelper;
import com.lordeTia.web.synchronization.DetailSynchronizationController;
import com.lordeTia.web.synchronization.controllerSupport.AvailableDeleteTypes;
import com.lordeTia.web.synchronization.controllerSupport.DeleteTypeState;
import com.lordeTia.web.synchronization.controllerSupport.DoubleConfirmDelete;
import com.lordeTia.web.synchronization.controllerSupport.SynchronizationControllerSupport;
import com.lordeTia.web.utils.RequestUtils;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

/**
 * The breadcrumb places this page under the synchronization detail page; the syncId path variable
 * is shared by every handler below.
 */
@Controller
@RequestMapping("/synchronization/{syncId}/runExceptionally")
@Breadcrumb(url = "/synchronization/{syncId}/runExceptionally",
        key = "breadcrumb.synchronization.runExceptionally", parent = DetailSynchronizationController.class)
public class RunExceptionallyController {

    /**
     * Template rendered by every handler except a successful execute, which redirects instead.
     */
    public static final String VIEW_NAME = "syncRunExceptionally";
    /**
     * Message key added to the message context after a successful execute.
     */
    public static final String SUCCESSFULLY_EXECUTED_MESSAGE_KEY = "application.synchronization.runExceptionally.actionSuccessfullyExecuted";
    public static final String FAILED_TO_EXECUTE_MESSAGE_KEY = "application.synchronization.runExceptionally.actionFailedExecute";

    private final SyncFrom syncFrom;
    private final ActionExecutor actionExecutor;
    private final RunExceptionallyValidator validator;
    private final AllowedActionsProvider allowedActionsProvider;
    private final SynchronizationService syncService;
    private final DiffCheckUpdated diffCheckUpdated;
    private final DatabaseCheckUpdated databaseCheckUpdated;
    private final CleanAndSyncToTmpTableProvider cleanAndSyncToTmpTableSystemProvider;
    private final DateParsingSupport dateParsingSupport;
    private final PropertiesAccessor propertiesAccessor;
    private final AvailableDeleteTypes availableDeleteTypes;
    private final DoubleConfirmDelete doubleConfirmDelete;
    /**
     * Finds the SynchronizationControllerSupport implementation for an object type in
     * prepareModel; the servletContextStrategy qualifier picks which Strategy bean is injected.
     */
    private final Strategy strategy;
    private final SafeGuard safeGuard;

    /**
     * Runs before every handler in this controller, posts included, so each request reads the
     * synchronization and recomputes these defaults before binding overwrites them with submitted
     * values. The default action is the first element returned by AllowedActionsProvider; an empty
     * list makes List.getFirst throw NoSuchElementException.
     */
    @ModelAttribute
    public RunExceptionallyForm runExceptionallyForm(@PathVariable Long syncId, HttpServletRequest request) {
        var form = new RunExceptionallyForm();
        SynchronizationEntity sync = syncService.findById(syncId);

        form.setActionType(allowedActionsProvider.getActions(syncId, request).getFirst());
        List<SynchronizationActionService.IncrementalSyncConfig.SyncFromType> syncFromTypes =
                Arrays.asList(getSyncFromTypes(request));
        // Prefers LAST_SUCCESSFUL whenever the user may use it, otherwise takes the first
        // permitted type; with no permitted type the field stays null. For example, a user holding
        // only the sync-from role gets SELECTED_DATE_TIME.
        if (syncFromTypes.contains(SynchronizationActionService.IncrementalSyncConfig.SyncFromType.LAST_SUCCESSFUL)) {
            form.setSyncFromType(SynchronizationActionService.IncrementalSyncConfig.SyncFromType.LAST_SUCCESSFUL);
        } else if (!syncFromTypes.isEmpty()) {
            form.setSyncFromType(syncFromTypes.getFirst());
        }
        form.setSncEncodedQuery(sync.getSnowObject().getUserQueryEntity().getUserQuery());
        form.getAdvancedSettingsSubForm().setAutoSchemaUpdate(sync.getAutoSchemaUpdate());
        form.getAdvancedSettingsSubForm().setDeleteType(sync.getDeleteType());
        // SYSTEM defers to the global lordeTia.tasks.countRecordsAfterSynchronization.active
        // property; any other option counts as enabled only when it is exactly ENABLED.
        if (sync.isConsistencyCheckAllowed() == Option.SYSTEM) {
            form.getAdvancedSettingsSubForm().setConsistencyCheck(EnabledDisabledEnum.fromBoolean(propertiesAccessor.getProperty("lordeTia.tasks.countRecordsAfterSynchronization.active", Boolean.class)));
        } else {
            form.getAdvancedSettingsSubForm().setConsistencyCheck(EnabledDisabledEnum.fromBoolean(sync.isConsistencyCheckAllowed() == Option.ENABLED));
        }
        form.getAdvancedSettingsSubForm().setDownloadAllUpdated(EnabledDisabledEnum.fromBoolean(sync.isCheckRecordsMatchingQuery()));
        form.setDiffCheckUpdate(EnabledDisabledEnum.fromBoolean(diffCheckUpdated.isEnabled(sync)));
        form.setDatabaseUpdate(databaseCheckUpdated.isEnabled(sync) ? DatabaseUpdate.ONLY_UPDATED : DatabaseUpdate.ALL_DOWNLOADED);
        form.setCleanAndSyncToTmpTable(cleanAndSyncToTmpTableSystemProvider.get(sync).getOption());
        form.setSncObjectName(sync.getSnowObject().getName());
        form.setSncObjectType(sync.getSnowObject().getType().name().toUpperCase());
        return form;
    }

    @Autowired
    public RunExceptionallyController(SyncFrom syncFrom, ActionExecutor actionExecutor,
                                      RunExceptionallyValidator validator, AllowedActionsProvider allowedActionsProvider,
                                      SynchronizationService syncService, DiffCheckUpdated diffCheckUpdated,
                                      DatabaseCheckUpdated databaseCheckUpdated,
                                      CleanAndSyncToTmpTableProvider cleanAndSyncToTmpTableSystemProvider,
                                      DateParsingSupport dateParsingSupport, PropertiesAccessor propertiesAccessor,
                                      AvailableDeleteTypes availableDeleteTypes,
                                      DoubleConfirmDelete doubleConfirmDelete,
                                      @Qualifier("servletContextStrategy") Strategy strategy,
                                      SafeGuard safeGuard) {
        this.syncFrom = syncFrom;
        this.actionExecutor = actionExecutor;
        this.validator = validator;
        this.allowedActionsProvider = allowedActionsProvider;
        this.syncService = syncService;
        this.diffCheckUpdated = diffCheckUpdated;
        this.databaseCheckUpdated = databaseCheckUpdated;
        this.cleanAndSyncToTmpTableSystemProvider = cleanAndSyncToTmpTableSystemProvider;
        this.dateParsingSupport = dateParsingSupport;
        this.propertiesAccessor = propertiesAccessor;
        this.availableDeleteTypes = availableDeleteTypes;
        this.doubleConfirmDelete = doubleConfirmDelete;
        this.strategy = strategy;
        this.safeGuard = safeGuard;
    }

    /**
     * The form arrives prefilled by runExceptionallyForm and bound from query parameters;
     * prepareModel may still fill syncFromDateTime before rendering.
     */
    @GetMapping
    public String showPage(@PathVariable Long syncId, @ModelAttribute RunExceptionallyForm form,
                           ModelMap model, HttpServletRequest request) {
        prepareModel(syncId, form, model, request);
        return VIEW_NAME;
    }

    /**
     * Re-renders with the submitted values without validating or executing, so a change of action
     * on the page recomputes which fields prepareModel enables or removes.
     */
    @PostMapping(params = "action=updateForm")
    public String update(@PathVariable Long syncId, @ModelAttribute RunExceptionallyForm form,
                         ModelMap model, HttpServletRequest request) {
        return showPage(syncId, form, model, request);
    }

    /**
     * BindingResult must directly follow the form parameter, so that Spring attaches binding
     * errors to it and does not throw them.
     */
    @PostMapping(params = "action=execute")
    public String execute(@PathVariable Long syncId, @ModelAttribute RunExceptionallyForm form,
                          BindingResult bindingResult, ModelMap model, RedirectAttributes redirectAttrs,
                          HttpServletRequest request) {
        // On validation errors nothing is executed and the page is shown again with the bound
        // values and their errors.
        if (validator.validate(form, bindingResult).hasErrors()) {
            return showPage(syncId, form, model, request);
        }
        // Runs the executor through the SafeGuard for this synchronization. Only CLEAN_AND_ARCHIVE
        // passes a token, SYNCHRONIZATION_ACTION_CLEAN_SYNC, and every other action passes null.
        // The outcome comes back on the result checked below.
        var result = safeGuard.with(syncService.findById(syncId))
            .withToken(form.getActionType() == Action.CLEAN_AND_ARCHIVE
                ? SafeGuardToken.SYNCHRONIZATION_ACTION_CLEAN_SYNC
                : null
            )
            .query(() -> actionExecutor.execute(syncId, form));
        // The error code and arguments go into the shared message context, and the page re-renders
        // with the submitted form instead of redirecting.
        if (result.hasError()) {
            ResolvableMessageContext error = result.getError();
            MessageContextHolder.getMessageContext().addError(error.getCode(), error.getArguments());
            return showPage(syncId, form, model, request);
        }
        // On success the message is queued and the browser is redirected to the synchronization
        // detail page, so a refresh does not post the action again.
        MessageContextHolder.getMessageContext().addSuccess(SUCCESSFULLY_EXECUTED_MESSAGE_KEY);
        return "redirect:/synchronization/" + syncId;
    }

    /**
     * Shared by every rendering path. It loads the synchronization again instead of reusing the
     * one read in runExceptionallyForm, and it changes the form only to fill a missing
     * syncFromDateTime.
     */
    private void prepareModel(Long syncId, RunExceptionallyForm form, ModelMap model, HttpServletRequest request) {
        var sync = syncService.findById(syncId);
        var isDisplayValueSync = form.getActionType() == Action.DISPLAY_VALUE_SYNC;
        var syncControllerSupport = strategy.find(sync.getSnowObject().getType(), SynchronizationControllerSupport.class);
        // Only objects implementing BackupSupport carry a backup format; for any other object,
        // null is passed to the support call below.
        BackupFormat backupFormat = sync.getSnowObject() instanceof BackupSupport backupSupport ? backupSupport.getFormat() : null;
        var isCleanSyncSelected = form.getActionType() == Action.CLEAN_AND_SYNC || form.getActionType() == Action.CLEAN_AND_ARCHIVE;
        model.addAttribute("syncId", syncId);
        model.addAttribute("syncName", sync.getName());
        model.addAttribute("syncType", sync.getSnowObject().getType().getCode());
        // Double confirmation applies only to the two clean actions, and only when it is enabled
        // for the object type.
        model.addAttribute("doubleConfirmDelete", isCleanSyncSelected && doubleConfirmDelete.enabled(sync.getSnowObject().getType()));
        // Queried again on each render from the same provider that supplied the default action.
        model.addAttribute("actions", allowedActionsProvider.getActions(syncId, request));
        model.addAttribute("threads", Thread.values());
        model.addAttribute("diffSyncModes", DiffSyncMode.values());
        model.addAttribute("syncFromTypes", getSyncFromTypes(request));
        model.addAttribute("consistencyCheckTypes", EnabledDisabledEnum.values());
        model.addAttribute("downloadAllUpdatedTypes", EnabledDisabledEnum.values());
        model.addAttribute("databaseUpdates", DatabaseUpdate.values());
        model.addAttribute("diffCheckUpdatesTypes", EnabledDisabledEnum.values());
        model.addAttribute("priorities", SchedulerPriority.values());
        model.addAttribute("cleanAndSyncToTmpTableTypes", UseTmpTablesOptions.INSTANCE.getGlobalOptions());
        // The delete type options depend on the object, the currently selected delete type and the
        // mirror DB priority id.
        model.addAttribute("deleteTypes", availableDeleteTypes.get(sync.getSnowObject(),
                form.getAdvancedSettingsSubForm().getDeleteType(), sync.getMirrorDbPriorityId()));
        model.addAttribute("deleteTypeState", DeleteTypeState.get(sync.getSnowObject()));
        // Lets the type-specific support add its own settings-page entries; the synchronization is
        // always at hand here, hence Optional.of.
        syncControllerSupport.setModelOfSettingsPage(model, sync.getSnowObject().getType(), backupFormat, Optional.of(sync));
        model.addAttribute("sncEncodedQuery", form.getSncEncodedQuery());
        // Filled only when empty, so a date the user typed survives a re-render after validation
        // errors or updateForm; the default comes from SyncFrom, formatted for user input.
        if (form.getSyncFromDateTime() == null) {
            form.setSyncFromDateTime(dateParsingSupport.formatToUserInput(syncFrom.getSyncFromDefaultValue(syncId)));
        }
        model.addAttribute("sncEncodedQueryEnabled", form.getActionType().isUpsertQuerySupported());
        // Each State entry is the AwfUtils enabled-or-removed value for a condition; the sync-from
        // choice appears only for INCREMENTAL_SYNC.
        model.addAttribute("syncFromTypeState", AwfUtils.getEnabledOrRemovedState(form.getActionType() == Action.INCREMENTAL_SYNC));
        // The date field also requires SELECTED_DATE_TIME, so INCREMENTAL_SYNC with
        // LAST_SUCCESSFUL removes it.
        model.addAttribute("syncFromDateTimeState", AwfUtils.getEnabledOrRemovedState(form.getActionType() == Action.INCREMENTAL_SYNC &&
                form.getSyncFromType() == SynchronizationActionService.IncrementalSyncConfig.SyncFromType.SELECTED_DATE_TIME));
        // An ARCHIVE action on an archive synchronization that has a mirror DB also shows the
        // diff-sync mode and diff-check controls, just as DIFF_SYNC does.
        boolean archiveActionIntoDb = form.getActionType() == Action.ARCHIVE && sync.isArchive() && sync.getMirrorDb() != null;
        model.addAttribute("diffSyncModeState", AwfUtils.getEnabledOrRemovedState(form.getActionType() == Action.DIFF_SYNC || archiveActionIntoDb));
        model.addAttribute("diffCheckUpdatesTypesState", AwfUtils.getEnabledOrRemovedState(form.getActionType() == Action.DIFF_SYNC || archiveActionIntoDb));
        model.addAttribute("databaseUpdateState", AwfUtils.getEnabledOrRemovedState(form.getActionType() == Action.INCREMENTAL_SYNC));
        // Backup and attachment object types never offer the temp-table option, whatever the
        // action; other types show it only for the two clean actions.
        if (SnowEntityDefinitionType.BACKUP_AND_ANY_ATTACHMENT.contains(sync.getSnowObject().getType())) {
            model.addAttribute("cleanAndSyncToTmpTableState", "removed");
        } else {
            model.addAttribute("cleanAndSyncToTmpTableState", AwfUtils.getEnabledOrRemovedState(form.getActionType() == Action.CLEAN_AND_SYNC
                    || form.getActionType() == Action.CLEAN_AND_ARCHIVE));
        }
        // Replaces the deleteTypeState set earlier from DeleteTypeState.get, since a model key
        // holds one value, so the view receives this action-based state. An archive workflow or
        // DISPLAY_VALUE_SYNC removes both the delete type and the download-all-updated fields.
        model.addAttribute("deleteTypeState", AwfUtils.getEnabledOrRemovedState(!sync.isArchiveWorkflow() && !isDisplayValueSync));
        model.addAttribute("downloadAllUpdatedState", AwfUtils.getEnabledOrRemovedState(!sync.isArchiveWorkflow() && !isDisplayValueSync));
        // DISPLAY_VALUE_SYNC also removes the remaining advanced settings.
        model.addAttribute("autoSchemaUpdateState", AwfUtils.getEnabledOrRemovedState(!isDisplayValueSync));
        model.addAttribute("consistencyCheckState", AwfUtils.getEnabledOrRemovedState(!isDisplayValueSync));
        model.addAttribute("advancedSettingsState", AwfUtils.getEnabledOrRemovedState(!isDisplayValueSync));
        model.addAttribute("snowObjectKey", sync.getSnowObject().getType().getCode());
        model.addAttribute("snowObjectAsNumber", SnowObjectTypeHelper.asNumber(sync.getSnowObject()));
    }

    /**
     * Maps the user's two execute roles to the sync-from types they may choose. Both roles give
     * every value, only the incremental role gives LAST_SUCCESSFUL, only the sync-from role gives
     * SELECTED_DATE_TIME, and neither role gives an empty array. The result feeds both the form
     * default and the option list shown on the page.
     */
    private SynchronizationActionService.IncrementalSyncConfig.SyncFromType[] getSyncFromTypes(HttpServletRequest request) {
        if (RequestUtils.isUserInAllRoles(request, Arrays.asList(
                "ROLE_PERMISSION_SYNCHRONIZATION_EXECUTE_INCREMENTAL",
                "ROLE_PERMISSION_SYNCHRONIZATION_EXECUTE_SYNC_FROM"
        ))) {
            return SynchronizationActionService.IncrementalSyncConfig.SyncFromType.values();
        } else if (request.isUserInRole("ROLE_PERMISSION_SYNCHRONIZATION_EXECUTE_INCREMENTAL")) {
            return new SynchronizationActionService.IncrementalSyncConfig.SyncFromType[]{SynchronizationActionService.IncrementalSyncConfig.SyncFromType.LAST_SUCCESSFUL};
        } else if (request.isUserInRole("ROLE_PERMISSION_SYNCHRONIZATION_EXECUTE_SYNC_FROM")) {
            return new SynchronizationActionService.IncrementalSyncConfig.SyncFromType[]{SynchronizationActionService.IncrementalSyncConfig.SyncFromType.SELECTED_DATE_TIME};
        }
        return new SynchronizationActionService.IncrementalSyncConfig.SyncFromType[0];
    }
}
