/*
 * Spring MVC controller under /synchronization that renders the synchronization list and runs bulk
 * or single actions on the selected synchronizations. A selection is either the ids posted in the
 * form or, when all records are chosen, every synchronization matching the current filter.
 * Run-type actions are passed to the API controller's performBulkAction, and the ids it reports as
 * skipped are turned into named warnings in the message context. Activate, deactivate and delete
 * are handled here per id after a scheduler running check, while export streams a file. Every
 * other POST redirects back to the list with the filter-form fields, filter string and page
 * number, so the page reopens in the same state. The page is rendered from that filter, and the
 * bulk actions it offers are grouped and gated by role and feature checks.
 */
package com.lordeTia.web.synchronization;

import com.aspectworks.awf.messages.Message;
import com.aspectworks.awf.messages.MessageContextHolder;
import com.aspectworks.awf.page.PageInfo;
import com.lordeTia.dao.filter.LordeTiaFilter;
import com.lordeTia.dao.filter.SynchronizationsFilter;
import com.lordeTia.dao.identity.PermissionEnum;
import com.lordeTia.domain.sncPlugin.SncPluginTopic;
import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.dto.SynchronizationViewDto;
import com.lordeTia.dto.SynchronizationViewDtoPage;
import com.lordeTia.service.LordeTiaException;
import com.lordeTia.service.export.ImportExportService;
import com.lordeTia.service.features.Feature;
import com.lordeTia.service.features.Features;
import com.lordeTia.service.scheduler.SchedulerService;
import com.lordeTia.service.sncPlugin.SncPluginExecutor;
import com.lordeTia.service.synchronization.SynchronizationService;
import com.lordeTia.service.synchronization.SynchronizationViewService;
import com.lordeTia.service.synchronization.action.SynchronizationActionService;
import com.lordeTia.util.StringUtilsExtension;
import com.lordeTia.util.context.BaseUrlProvider;
import com.lordeTia.web.AbstractCustomizableFilterController;
import com.lordeTia.web.api.ApiSynchronizationController;
import com.lordeTia.web.api.dto.SynchronizationActionDto;
import com.lordeTia.web.api.dto.SynchronizationBulkActionPostRequestDto;
import com.lordeTia.web.api.dto.SynchronizationBulkActionPostResponseForCancelSynchronizeDto;
import com.lordeTia.web.api.dto.SynchronizationBulkActionPostResponseForDiffSyncDto;
import com.lordeTia.web.api.dto.SynchronizationBulkActionPostResponseForSynchronizeDto;
import com.lordeTia.web.breadcrumbs.Breadcrumb;
import com.lordeTia.web.breadcrumbs.BreadcrumbViewModel;
import com.lordeTia.web.breadcrumbs.UrlBreadcrumbProvider;
import com.lordeTia.web.common.DebugInfo;
import com.lordeTia.web.synchronization.controllerSupport.DoubleConfirmDelete;
import com.lordeTia.web.synchronization.form.BulkActionEnum;
import com.lordeTia.web.synchronization.form.BulkActionGroupEnum;
import com.lordeTia.web.synchronization.form.ListSynchronizationsForm;
import com.lordeTia.web.synchronization.form.SynchronizationsFilterForm;
import com.lordeTia.web.synchronization.form.UserCanDo;
import com.lordeTia.web.utils.RequestUtils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.beanutils.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.util.ObjectUtils;
import org.springframework.util.ReflectionUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

/**
 * Controller for synchronizations listing.
 */
@Controller
@RequestMapping("/synchronization")
@Breadcrumb(url = "/synchronization", key = "breadcrumb.synchronization.list")
public class ListSynchronizationsController extends AbstractCustomizableFilterController {

    /**
     * View name returned by showPage. It is public, so code outside this class can refer to the
     * same view.
     */
    public static final String SYNCHRONIZATION_LIST_VIEW_NAME = "listSynchronizations";

    private static final String URL = "/synchronization";

    /**
     * Together with DEFAULT_ORDER_IS_ASCENDING, this value is the default sort returned by the two
     * overrides below. The redirect helper compares the form with these values and leaves the
     * filter fields out of the URL when they match.
     */
    private static final String DEFAULT_ORDER_COLUMN = "name";

    private static final boolean DEFAULT_ORDER_IS_ASCENDING = true;

    @Autowired
    private SynchronizationViewService synchronizationViewService;

    @Autowired
    private SchedulerService schedulerService;

    @Autowired
    private SynchronizationActionService synchronizationActionService;

    /**
     * Bulk run actions go through this API controller's performBulkAction, so list-page actions
     * and API requests share the same dispatch and the same skipped-id reporting.
     */
    @Autowired
    private ApiSynchronizationController api;

    @Autowired
    private SynchronizationService synchronizationService;

    /**
     * Used only for the EXPORT bulk action, which builds an export and writes it straight into the
     * HTTP response.
     */
    @Autowired
    private ImportExportService importExportService;

    @Autowired
    private MessageSource messageSource;

    /**
     * Fills the breadcrumb model from the effective filter while the list page is prepared.
     */
    @Autowired
    private UrlBreadcrumbProvider breadcrumbProvider;

    /**
     * Feature flags checked in userCanDo to decide which bulk actions a user may run.
     */
    @Autowired
    private Features features;

    /**
     * Supplies the absolute prefix for the URL that filterSync returns as its JSON body.
     */
    @Autowired
    private BaseUrlProvider baseUrlProvider;

    /**
     * Notified with the definition topic and the affected ids after a bulk delete.
     */
    @Autowired
    private SncPluginExecutor sncPluginExecutor;

    /**
     * Decides per entity-definition type whether deletion (and archive actions) need a second
     * confirmation on the page.
     */
    @Autowired
    private DoubleConfirmDelete doubleConfirmDelete;

    /**
     * Wrapped in an array because the base class and the form model ordering as parallel arrays of
     * columns and directions.
     */
    @Override
    protected String[] getDefaultOrderColumn() {
        return new String[] { DEFAULT_ORDER_COLUMN };
    }

    @Override
    protected Boolean[] getDefaultOrderAscending() {
        return new Boolean[] { DEFAULT_ORDER_IS_ASCENDING };
    }

    /**
     * Handles the form's second bulk-action field. It copies that choice into bulkAction and then
     * runs the same dispatch as bulkOperation, so both fields behave the same way.
     */
    @PostMapping(params = "action=bulk2")
    public String bulkOperation2(@ModelAttribute LordeTiaFilter filter,
                                 @ModelAttribute("listSynchronizationsForm") ListSynchronizationsForm form,
                                 HttpServletResponse response,
                                 HttpSession httpSession,
                                 @RequestParam(required = false, value = "pageInfo.pageNumber") Integer pageNumber,
                                 @RequestParam(required = false, value = "deleteTables") boolean deleteTables,
                                 @RequestParam(required = false, value = "syncFromLong") Long syncFromLong,
                                 @RequestParam(required = false, value = "filter") String filterConditions,
                                 RedirectAttributes redirectAttributes) {

        form.setBulkAction(form.getBulkAction2());

        return bulkOperation(filter, form, response, httpSession, pageNumber, deleteTables, syncFromLong, filterConditions, redirectAttributes);
    }

    /**
     * Dispatches one bulk action over the selected ids. EDIT_SCHEDULER is checked first and runs
     * even when ids is null. Each run action builds a request DTO, calls the API and casts the
     * response to the type that action returns. Any other action with ids present goes to the
     * per-id block at the end. If no branch applies (for example, ids is null), the request only
     * redirects back to the list.
     */
    @PostMapping(params = "action=bulk")
    public String bulkOperation(@ModelAttribute LordeTiaFilter filter,
                                @ModelAttribute("listSynchronizationsForm") ListSynchronizationsForm form,
                                HttpServletResponse response,
                                HttpSession httpSession,
                                @RequestParam(required = false, value = "pageInfo.pageNumber") Integer pageNumber,
                                @RequestParam(required = false, value = "deleteTables") boolean deleteTables,
                                @RequestParam(required = false, value = "syncFromLong") Long syncFromLong,
                                @RequestParam(required = false, value = "filter") String filterConditions,
                                RedirectAttributes redirectAttributes) {

        // No action was chosen, so nothing is run and the list simply reloads with the current
        // filter and page.
        if (form.getBulkAction() == null) {
            return getRedirectUrl(form, redirectAttributes, pageNumber, filterConditions);
        }

        // Resolved before the branches, so every action works on the same list. With allRecords
        // set, this list holds every filter match, not only the visible page.
        List<Long> ids = getFormEntityIds(form, filterConditions);

        if (form.getBulkAction() == BulkActionEnum.EDIT_SCHEDULER) {

            // The ids are not used here. They are parked in the session and the user is redirected
            // to the scheduler form.
            return goToEditSchedulerForm(form, filterConditions, ids, httpSession);

        } else if ((form.getBulkAction() == BulkActionEnum.CLEAN_AND_SYNCHRONIZE || form.getBulkAction() == BulkActionEnum.FULL_BACKUP) &&
                ids != null) {
            // Both CLEAN_AND_SYNCHRONIZE and FULL_BACKUP are sent to the API as
            // CLEAN_AND_SYNCHRONIZE. The response lists the disabled and already-running ids, and
            // each of these gets its own warning per name.
            SynchronizationBulkActionPostRequestDto reqBody = new SynchronizationBulkActionPostRequestDto(SynchronizationActionDto.CLEAN_AND_SYNCHRONIZE, ids);
            SynchronizationBulkActionPostResponseForSynchronizeDto dto = (SynchronizationBulkActionPostResponseForSynchronizeDto) api.performBulkAction(reqBody);
            for (String name : synchronizationService.findNamesByIds(dto.getDisabledSyncIds())) {
                MessageContextHolder.getMessageContext().addWarning("application.listSynchronizations.disabledWillNotBeSynchronized", new Object[] { name });
            }
            for (String name : synchronizationService.findNamesByIds(dto.getAlreadyRunningSyncIds())) {
                MessageContextHolder.getMessageContext().addWarning("application.listSynchronizations.alreadyRunning", new Object[] { name });
            }
            // Workflow-ignored ids are collapsed into one warning with comma-joined names. For
            // example, ids [3, 7] named A and B give a single warning with "A, B".
            if (!dto.getWorkflowIgnoredSyncIds().isEmpty()) {
                List<String> syncNames = synchronizationService.findNamesByIds(dto.getWorkflowIgnoredSyncIds());
                MessageContextHolder.getMessageContext().addWarning("application.listSynchronizations.archiveNotAllowed",
                        new Object[] { StringUtilsExtension.join(syncNames, ", ") });
            }
            return getRedirectUrl(form, redirectAttributes, pageNumber, filterConditions);

        } else if (form.getBulkAction() == BulkActionEnum.CLEAN_AND_ARCHIVE && ids != null) {

            // Same flow as clean-and-synchronize, but the workflow-ignored ids get the
            // onlyArchiveAllowed message instead of archiveNotAllowed.
            SynchronizationBulkActionPostRequestDto reqBody = new SynchronizationBulkActionPostRequestDto(SynchronizationActionDto.CLEAN_AND_ARCHIVE, ids);
            SynchronizationBulkActionPostResponseForSynchronizeDto dto = (SynchronizationBulkActionPostResponseForSynchronizeDto) api.performBulkAction(reqBody);
            for (String name : synchronizationService.findNamesByIds(dto.getDisabledSyncIds())) {
                MessageContextHolder.getMessageContext().addWarning("application.listSynchronizations.disabledWillNotBeSynchronized", new Object[] { name });
            }
            for (String name : synchronizationService.findNamesByIds(dto.getAlreadyRunningSyncIds())) {
                MessageContextHolder.getMessageContext().addWarning("application.listSynchronizations.alreadyRunning", new Object[] { name });
            }
            if (!dto.getWorkflowIgnoredSyncIds().isEmpty()) {
                List<String> syncNames = synchronizationService.findNamesByIds(dto.getWorkflowIgnoredSyncIds());
                MessageContextHolder.getMessageContext().addWarning("application.listSynchronizations.onlyArchiveAllowed",
                        new Object[] { StringUtilsExtension.join(syncNames, ", ") });
            }
            return getRedirectUrl(form, redirectAttributes, pageNumber, filterConditions);

        } else if (BulkActionEnum.DIFFERENTIAL_SYNCHRONIZATION == form.getBulkAction() && ids != null) {

            SynchronizationBulkActionPostRequestDto reqBody = new SynchronizationBulkActionPostRequestDto(SynchronizationActionDto.DIFFERENTIAL_SYNCHRONIZATION, ids);
            // The differential response type also reports full-load views, backups and cloud
            // entries, which are all excluded from a differential run.
            SynchronizationBulkActionPostResponseForDiffSyncDto dto = (SynchronizationBulkActionPostResponseForDiffSyncDto) api.performBulkAction(reqBody);
            for (String name : synchronizationService.findNamesByIds(dto.getDisabledSyncIds())) {
                MessageContextHolder.getMessageContext().addWarning("application.listSynchronizations.disabledWillNotBeSynchronized", new Object[] { name });
            }
            for (String name : synchronizationService.findNamesByIds(dto.getAlreadyRunningSyncIds())) {
                MessageContextHolder.getMessageContext().addWarning("application.listSynchronizations.alreadyRunning", new Object[] { name });
            }
            // The message key depends on the count. With zero names nothing is shown. With one
            // name (A), the singular key is used with A. With two names (A and B), the plural key
            // is used with "A, B".
            List<String> fullLoadViewNames = synchronizationService.findNamesByIds(dto.getFullLoadViewIds());
            if (fullLoadViewNames.size() == 1) {
                MessageContextHolder.getMessageContext().addWarning("application.listSynchronizations.fullLoadViewWillNotBeSynchronized", new Object[] { fullLoadViewNames.getFirst() });
            } else if (fullLoadViewNames.size() > 1) {
                MessageContextHolder.getMessageContext().addWarning("application.listSynchronizations.fullLoadViewsWillNotBeSynchronized",
                        new Object[] { StringUtilsExtension.join(fullLoadViewNames, ", ") });
            }
            List<String> backupNames = synchronizationService.findNamesByIds(dto.getBackupIds());
            if (backupNames.size() == 1) {
                MessageContextHolder.getMessageContext().addWarning("application.listSynchronizations.diffSyncBackupWillNotBeSynchronized", new Object[] { backupNames.getFirst() });
            } else if (backupNames.size() > 1) {
                MessageContextHolder.getMessageContext().addWarning("application.listSynchronizations.diffSyncBackupsWillNotBeSynchronized",
                        new Object[] { StringUtilsExtension.join(backupNames, ", ") });
            }
            // Cloud entries get one warning each, unlike the full-load and backup groups above,
            // which are joined.
            for (String name : synchronizationService.findNamesByIds(dto.getCloudIds())) {
                MessageContextHolder.getMessageContext().addWarning("application.listSynchronizations.diffSyncCloudWillNotBeSynchronized", new Object[] { name });
            }
            return getRedirectUrl(form, redirectAttributes, pageNumber, filterConditions);

        } else if (BulkActionEnum.SYNC_FROM == form.getBulkAction() && ids != null) {

            SynchronizationBulkActionPostRequestDto reqBody = new SynchronizationBulkActionPostRequestDto(SynchronizationActionDto.SYNC_FROM, ids);
            // syncFromLong is read as milliseconds since the epoch. It must be present for this
            // action, because unboxing a null Long into new Date fails.
            reqBody.setSyncFrom(new Date(syncFromLong));
            SynchronizationBulkActionPostResponseForSynchronizeDto dto = (SynchronizationBulkActionPostResponseForSynchronizeDto) api.performBulkAction(reqBody);
            // These helpers give one joined warning per category instead of one warning per name.
            showDisabledSyncsWontBeTriggered(dto.getDisabledSyncIds());
            showAlreadyRunningSyncsWarning(dto.getAlreadyRunningSyncIds());
            return getRedirectUrl(form, redirectAttributes, pageNumber, filterConditions);

        } else if (BulkActionEnum.SYNC_DISPLAY_VALUES == form.getBulkAction() && ids != null) {

            SynchronizationBulkActionPostRequestDto reqBody = new SynchronizationBulkActionPostRequestDto(SynchronizationActionDto.SYNC_DISPLAY_VALUES, ids);
            SynchronizationBulkActionPostResponseForSynchronizeDto dto = (SynchronizationBulkActionPostResponseForSynchronizeDto) api.performBulkAction(reqBody);
            showDisabledSyncsWontBeTriggered(dto.getDisabledSyncIds());
            showAlreadyRunningSyncsWarning(dto.getAlreadyRunningSyncIds());
            return getRedirectUrl(form, redirectAttributes, pageNumber, filterConditions);

        } else if (BulkActionEnum.CONSISTENCY_CHECK == form.getBulkAction() && ids != null) {

            SynchronizationBulkActionPostRequestDto reqBody = new SynchronizationBulkActionPostRequestDto(SynchronizationActionDto.CONSISTENCY_CHECK, ids);
            SynchronizationBulkActionPostResponseForSynchronizeDto dto = (SynchronizationBulkActionPostResponseForSynchronizeDto) api.performBulkAction(reqBody);
            showDisabledSyncsWontBeTriggered(dto.getDisabledSyncIds());
            showAlreadyRunningSyncsWarning(dto.getAlreadyRunningSyncIds());
            return getRedirectUrl(form, redirectAttributes, pageNumber, filterConditions);

        } else if (BulkActionEnum.RESUME == form.getBulkAction() && ids != null) {

            SynchronizationBulkActionPostRequestDto reqBody = new SynchronizationBulkActionPostRequestDto(SynchronizationActionDto.RESUME, ids);
            SynchronizationBulkActionPostResponseForSynchronizeDto dto = (SynchronizationBulkActionPostResponseForSynchronizeDto) api.performBulkAction(reqBody);
            showDisabledSyncsWontBeTriggered(dto.getDisabledSyncIds());
            // RESUME also reports ids that cannot be resumed, and these get their own joined
            // warning.
            showNonResumableSyncsWontBeTriggered(dto.getNonResumeSyncIds());
            showAlreadyRunningSyncsWarning(dto.getAlreadyRunningSyncIds());
            return getRedirectUrl(form, redirectAttributes, pageNumber, filterConditions);

        } else if (BulkActionEnum.STOP == form.getBulkAction() && ids != null) {

            SynchronizationBulkActionPostRequestDto reqBody = new SynchronizationBulkActionPostRequestDto(SynchronizationActionDto.STOP_SYNCHRONIZATION, ids);
            // STOP returns the cancel response type, which reports disabled and not-running ids
            // instead of already-running ones.
            SynchronizationBulkActionPostResponseForCancelSynchronizeDto dto = (SynchronizationBulkActionPostResponseForCancelSynchronizeDto) api.performBulkAction(reqBody);
            List<String> disabledSyncs = synchronizationService.findNamesByIds(dto.getDisabledSyncIds());

            // Disabled syncs that could not be cancelled are joined into one warning. Nothing is
            // shown when the list is empty.
            if (!disabledSyncs.isEmpty()) {
                MessageContextHolder.getMessageContext().addWarning("application.listSynchronizations.disabledWillNotBeCanceled", new Object[] { StringUtilsExtension.join(disabledSyncs, ", ") });
            }

            List<String> notRunningSyncs = synchronizationService.findNamesByIds(dto.getNotRunningSyncIds());
            if (!notRunningSyncs.isEmpty()) {
                MessageContextHolder.getMessageContext().addWarning("application.listSynchronizations.notRunning", new Object[] { StringUtilsExtension.join(notRunningSyncs, ", ") });
            }

            return getRedirectUrl(form, redirectAttributes, pageNumber, filterConditions);

        } else if (form != null && ids != null) {

            // The export is written straight into the servlet response. Returning null means no
            // redirect or view follows the streamed file.
            if (BulkActionEnum.EXPORT == form.getBulkAction()) {
                String export = importExportService.exportSynchronizations(ids, true);
                importExportService.streamExportFile(export, response);
                return null;

            } else {

                // Each id is loaded and checked with the scheduler. A running synchronization is
                // skipped with a warning specific to the action, and only idle ones go to
                // launchSingleOperation.
                for (Long id : ids) {

                    // sync might be already running.
                    // then we don't do anything for such sync
                    // and inform user that those syncs won't be affected

                    SynchronizationEntity synchronization = synchronizationService.findById(id);

                    if (schedulerService.isRunning(synchronization)) {

                        // Only ACTIVATE, DEACTIVATE and DELETE have dedicated messages. Any other
                        // action falls back to the generic already-running warning.
                        switch (form.getBulkAction()) {
                            case ACTIVATE:
                                MessageContextHolder.getMessageContext().addWarning("application.listSynchronizations.alreadyRunningCannotActivate", new Object[]{ synchronization.getName() });
                                break;
                            case DEACTIVATE:
                                MessageContextHolder.getMessageContext().addWarning("application.listSynchronizations.alreadyRunningCannotDeactivate", new Object[]{ synchronization.getName() });
                                break;
                            case DELETE:
                                MessageContextHolder.getMessageContext().addWarning("application.listSynchronizations.alreadyRunningCannotDelete", new Object[]{ synchronization.getName() });
                                break;
                            default:
                                MessageContextHolder.getMessageContext().addWarning("application.listSynchronizations.alreadyRunning", new Object[]{ synchronization.getName() });
                                break;
                        }

                    } else {
                        launchSingleOperation(form, id, deleteTables);
                    }
                }

                // For DELETE, the loop above only deactivated the idle synchronizations. The
                // deletion itself runs here once for the full ids list, followed by the plugin
                // notification for the same ids.
                if (form.getBulkAction() == BulkActionEnum.DELETE) {

                    // The third argument is passed as false, and deleteTables comes unchanged from
                    // the request parameter.
                    synchronizationActionService.deleteSynchronizations(ids, deleteTables, false);

                    sncPluginExecutor.execute(SncPluginTopic.SYNCHRONIZATION_DEFINITION, ids);
                }
            }
        }
        // Reached after the per-id block, and also when no branch matched, such as a run action
        // whose ids resolved to null.
        return getRedirectUrl(form, redirectAttributes, pageNumber, filterConditions);
    }

    private void showAlreadyRunningSyncsWarning(List<Long> ids) {
        showWarning("application.listSynchronizations.alreadyRunningSynchronizations", ids);
    }

    private void showDisabledSyncsWontBeTriggered(List<Long> ids) {
        showWarning("application.listSynchronizations.disabledSynchronizationsWillNotBeSynchronized", ids);
    }

    private void showNonResumableSyncsWontBeTriggered(List<Long> ids) {
        showWarning("application.listSynchronizations.nonResumableSyncsWillNotBeSynchronized", ids);
    }

    /**
     * Looks up the names for the given ids. An empty result adds nothing, otherwise one warning
     * with the comma-joined names is added, for example ids [1, 2] give "X, Y".
     */
    private void showWarning(String messageKey, List<Long> ids) {
        List<String> names = synchronizationService.findNamesByIds(ids);
        if (!names.isEmpty()) {
            MessageContextHolder.getMessageContext().addWarning(messageKey, new Object[] { StringUtilsExtension.join(names, ", ") });
        }
    }

    /**
     * Passes the raw query string along so the view can keep it. The filter, page and breadcrumb
     * are prepared before the list view name is returned.
     */
    @GetMapping
    public String showPage(HttpServletRequest request,
                           @ModelAttribute LordeTiaFilter snFilter,
                           ModelMap model,
                           Locale locale,
                           @ModelAttribute("listSynchronizationsForm") ListSynchronizationsForm form,
                           @RequestParam(required = false, value = "pageInfo.pageNumber") Integer pageNumber,
                           @RequestParam(required = false, value = "filter") String filterConditions,
                           @ModelAttribute("filterBreadcrumb") BreadcrumbViewModel breadcrumbModel) {
        preparePage(request, model, locale, form, pageNumber, breadcrumbModel, request.getQueryString(), filterConditions);
        return SYNCHRONIZATION_LIST_VIEW_NAME;
    }

    /**
     * Answers the filter action with a JSON body that holds the absolute list URL, built from the
     * base URL, "/synchronization" and prepareJsonUrl's result. getRedirectUrl runs only for its
     * side effect on redirectAttributes, and its returned string is dropped.
     */
    @PostMapping(params = "action=filter", produces = "application/json")
    @ResponseBody
    public String filterSync(HttpServletRequest request,
                             @ModelAttribute LordeTiaFilter snFilter,
                             final ModelMap model,
                             @ModelAttribute("listSynchronizationsForm") ListSynchronizationsForm form,
                             @RequestParam(required = false, value = "pageInfo.pageNumber") Integer pageNumber,
                             @ModelAttribute("filterBreadcrumb") BreadcrumbViewModel breadcrumbModel,
                             @RequestParam(required = false, value = "filter") String filterConditions,
                             RedirectAttributes redirectAttributes) {
        getRedirectUrl(form, redirectAttributes, pageNumber, filterConditions);
        return baseUrlProvider.getValue() + URL + prepareJsonUrl(filterConditions, snFilter);
    }

    /**
     * Alternate request parameter for the same single "synchronize now" action. It delegates
     * unchanged to synchronizeNow.
     */
    @PostMapping(params = "action=sync2")
    public String synchronizeNow2(@ModelAttribute LordeTiaFilter filter,
                                 @ModelAttribute("listSynchronizationsForm") ListSynchronizationsForm form,
                                 @RequestParam(required = false, value = "pageInfo.pageNumber") Integer pageNumber,
                                 @ModelAttribute("filterBreadcrumb") BreadcrumbViewModel breadcrumbModel,
                                 @RequestParam(required = false, value = "filter") String encodedFilterConditions,
                                 RedirectAttributes redirectAttributes) {

        return synchronizeNow(filter, form, pageNumber, breadcrumbModel, encodedFilterConditions, redirectAttributes);

    }

    /**
     * Runs SYNCHRONIZE only when the form carries entity ids. The ids still go through
     * getFormEntityIds, so allRecords can widen the set to every filter match. Otherwise the
     * method only redirects.
     */
    @PostMapping(params = "action=sync")
    public String synchronizeNow(@ModelAttribute LordeTiaFilter filter,
                                 @ModelAttribute("listSynchronizationsForm") ListSynchronizationsForm form,
                                 @RequestParam(required = false, value = "pageInfo.pageNumber") Integer pageNumber,
                                 @ModelAttribute("filterBreadcrumb") BreadcrumbViewModel breadcrumbModel,
                                 @RequestParam(required = false, value = "filter") String filterConditions,
                                 RedirectAttributes redirectAttributes) {

        if (form != null && form.getEntityId() != null) {
            SynchronizationBulkActionPostRequestDto reqBody = new SynchronizationBulkActionPostRequestDto();
            // Uses setters instead of the two-argument constructor that the bulk branches use,
            // with the same effect on ids and action.
            reqBody.setIds(getFormEntityIds(form, filterConditions));
            reqBody.setAction(SynchronizationActionDto.SYNCHRONIZE);
            Object result = api.performBulkAction(reqBody);

            // only post handling of run request, not solving when export was called
            if (result instanceof SynchronizationBulkActionPostResponseForSynchronizeDto dto) {
                for (String name : synchronizationService.findNamesByIds(dto.getDisabledSyncIds())) {
                    MessageContextHolder.getMessageContext().addWarning("application.listSynchronizations.disabledWillNotBeSynchronized", new Object[] { name });
                }
                for (String name : synchronizationService.findNamesByIds(dto.getAlreadyRunningSyncIds())) {
                    MessageContextHolder.getMessageContext().addWarning("application.listSynchronizations.alreadyRunning", new Object[] { name });
                }
            }
        }
        return getRedirectUrl(form, redirectAttributes, pageNumber, filterConditions);
    }

    /**
     * Prepares all necessary information for the view.
     *
     * @param model model to set view params
     * @param form synchronization list form with user's action
     */
    private void preparePage(HttpServletRequest request, ModelMap model,
                             Locale locale, ListSynchronizationsForm form,
                             Integer pageNumber, BreadcrumbViewModel breadcrumbModel,
                             String queryString, String filterConditions) {

        // Filled by the inherited initSyncFilter from the form, page number and filter string. Any
        // validation messages it returns stop page preparation.
        SynchronizationsFilter filter = new SynchronizationsFilter();
        List<Message> messages = initSyncFilter(filter, form, pageNumber, filterConditions);

        // when filter is invalid, then print messages to user and return
        if (messages != null && !messages.isEmpty()) {
            // After this early return no synchronizations, bulk actions or rights are put into the
            // model, so the view renders with only the messages.
            MessageContextHolder.getMessageContext().addAllMessages(messages);
            return;
        }

        breadcrumbProvider.generateBreadcrumb(breadcrumbModel, filter, URL, model);
        // Loads one page of view DTOs. The waiting and running maps from the same result are
        // exposed separately for row status.
        SynchronizationViewDtoPage syncs = synchronizationViewService.findByFilter(filter);
        model.addAttribute("synchronizations", syncs);
        model.put("isWaitingMap", syncs.getIsWaitingMap());
        model.put("isRunningMap", syncs.getIsRunningMap());
        // Maps each row's entity id to whether deleting it needs double confirmation, based on its
        // definition type. Entity ids on a page must be distinct, because Collectors.toMap throws
        // on a duplicate key.
        model.put("doubleConfirm", syncs.getItems().stream().collect(Collectors.toMap(
                SynchronizationViewDto::getEntityId,
                it -> doubleConfirmDelete.enabled(it.getSnowType())
        )));
        // A single flag for the archive actions, true when either the archive or the
        // archive-attachment type needs double confirmation.
        model.put("doubleConfirmArchive", doubleConfirmDelete.enabled(SnowEntityDefinitionType.ARCHIVE) ||
                doubleConfirmDelete.enabled(SnowEntityDefinitionType.ARCHIVE_ATTACHMENT));

        // check users rights
        UserCanDo userCanDo = userCanDo(request);

        // order of bulkActions is extracted here.
        Map<String, Map<BulkActionEnum, String>> groupedBulkActions = new LinkedHashMap<>();
        // Groups are visited in enum order, and LinkedHashMaps keep that order for rendering. Each
        // action code needs a message for the locale, because MessageSource.getMessage throws when
        // none exists.
        for (BulkActionGroupEnum group: BulkActionGroupEnum.values()) {
            Map<BulkActionEnum, String> allBulkActions = new LinkedHashMap<>();
            for (BulkActionEnum action: BulkActionEnum.findByGroup(group)) {
                allBulkActions.put(action, messageSource.getMessage(action.getCode(), null, locale));
            }

            // user can do only some of it
            Map<BulkActionEnum, String> bulkActions = new LinkedHashMap<>();
            // This second pass is used only to decide whether the group is shown. A group is
            // stored with all of its actions as soon as the user may run at least one of them. For
            // example, a user who may only export sees every action of the group that contains
            // EXPORT.
            for (BulkActionEnum action: BulkActionEnum.findByGroup(group, userCanDo)) {
                bulkActions.put(action, messageSource.getMessage(action.getCode(), null, locale));
            }

            // only if there is at least one action he can do, we display it
            if (!bulkActions.isEmpty()) {
                groupedBulkActions.put(group.getCode(), allBulkActions);
            }
        }

        model.addAttribute("filterBreadcrumb", breadcrumbModel);
        model.addAttribute("groupedBulkActions", groupedBulkActions);
        // The per-action permission map goes to the view separately from the grouped labels, since
        // the groups list actions the user may not run.
        model.addAttribute("bulkActionsAccess", userCanDo);
        model.addAttribute("hasSomeRights", userCanDo.isHasSomeRights());

        model.addAttribute("queryString", queryString);
        model.addAttribute("filter", filterConditions);

        // The tag column setting defaults to true when the property is not configured.
        model.addAttribute("showTags", propertiesAccessor.getProperty("lordetia.overview.showTags", Boolean.class, true));

        // load debug info, that was not loaded when we were on different page but was added to session before redirect
        DebugInfo.loadFromSession(request, "LordeTiaDebugInfoAfterSyncCreated");
    }

    /**
     * A dash-free random UUID keys the session entry, so several pending scheduler edits in one
     * session do not overwrite each other. The scheduler page receives the key as the
     * conversationId parameter.
     */
    private String goToEditSchedulerForm(ListSynchronizationsForm form, String filterConditions, List<Long> ids, HttpSession httpSession) {
        String conversationId = UUID.randomUUID().toString().replace("-", "");
        httpSession.setAttribute("bulkSchedulerSyncIds-" + conversationId, ids);
        return "redirect:/synchronization/scheduler?conversationId=" + conversationId;
    }

    /**
     * Per-id step for actions that bulkOperation handles itself. DELETE only deactivates here, and
     * the actual deletion follows after the loop. The listed run and export actions do nothing,
     * and any other value throws IllegalArgumentException.
     */
    private void launchSingleOperation(ListSynchronizationsForm form, Long id, boolean deleteTables) {
        switch(form.getBulkAction()) {
            case ACTIVATE: synchronizationActionService.activateSynchronization(id); break;

            case DEACTIVATE: synchronizationActionService.deactivateSynchronizations(id); break;

            case DELETE: synchronizationActionService.deactivateSynchronizations(id); break;

            case CLEAN_AND_SYNCHRONIZE:
            case FULL_BACKUP:
            case DIFFERENTIAL_SYNCHRONIZATION:
            case SYNC_FROM:
            case SYNC_DISPLAY_VALUES:
            case STOP:
            case EXPORT:
                // won't do anything
                break;

            default: throw new IllegalArgumentException(String.format("Unknown bulk action %s", form.getBulkAction()));
        }
    }

    /**
     * With allRecords true, the filter is rebuilt from the form and the filter string, and every
     * matching entity id is returned. Otherwise the ids come straight from the form and may be
     * null, which makes the bulk branches skip their work.
     */
    private List<Long> getFormEntityIds(ListSynchronizationsForm form, String filterConditions) {
        List<Long> ids;

        if (form.getAllRecords() != null && form.getAllRecords()) {
            SynchronizationsFilter filter = new SynchronizationsFilter();
            initSyncFilter(filter, form, 1, filterConditions);
            // Replaces the page set by initSyncFilter with page 1 of size Integer.MAX_VALUE, so
            // the single page covers every match.
            filter.setPageInfo(new PageInfo(1, Integer.MAX_VALUE)); // we want all records

            ids = synchronizationViewService.findListByFilter(filter).stream().map(SynchronizationViewDto::getEntityId).collect(Collectors.toList());

        } else {
            ids = form.getEntityId();
        }

        return ids;
    }

    /**
     * Returns redirect URL for bulk operations.
     *
     * @param form synchronization list form with user's action
     * @return redirect URL
     */
    private String getRedirectUrl(ListSynchronizationsForm form, RedirectAttributes redirectAttributes, Integer pageNumber, String filterConditions) {
        // Filter-form fields are added first, then the filter string and page number. Spring
        // appends these as query parameters to "redirect:/synchronization".
        prepareRedirectAttributesBeforeRedirect(redirectAttributes, form);

        if (filterConditions != null) {
            redirectAttributes.addAttribute("filter", filterConditions);
        }

        // Only positive page numbers are carried over. For example, null or 0 is left out and the
        // list opens on its default page.
        if (pageNumber != null && pageNumber > 0) {
            redirectAttributes.addAttribute("pageInfo.pageNumber", pageNumber);
        }
        return "redirect:" + URL;
    }

    /**
     * Walks every field of SynchronizationsFilterForm with ReflectionUtils.doWithFields and copies
     * its value into the redirect attributes by property name. Any reflection or bean-access
     * failure is rethrown as LordeTiaException.
     */
    private void prepareRedirectAttributesBeforeRedirect(final RedirectAttributes redirectAttributes, final SynchronizationsFilterForm filterForm) {
        // add all filter properties to the redirect url
        ReflectionUtils.doWithFields(SynchronizationsFilterForm.class, field -> {
            try {
                // we don't want to add defaults to url
                if (ObjectUtils.nullSafeEquals(filterForm.getAscending(), getDefaultOrderAscending())
                            && Arrays.equals(filterForm.getOrderBy(), getDefaultOrderColumn())) {
                    return;
                }

                // ascending and orderBy are arrays, so they are read with getArrayProperty. Every
                // other field is read as a single string property.
                if (!("ascending".equalsIgnoreCase(field.getName())
                        || "orderBy".equalsIgnoreCase(field.getName()))) {
                    redirectAttributes.addAttribute(field.getName(),
                            BeanUtils.getProperty(filterForm, field.getName()));
                } else {
                    redirectAttributes.addAttribute(field.getName(),
                            BeanUtils.getArrayProperty(filterForm, field.getName()));
                }
            } catch (Exception e) {
                throw new LordeTiaException("Failed to perform the filter.", e);
            }
        });
    }


    /**
     * User gets controls according to rights, supported features and system feature settings.
     */
    private UserCanDo userCanDo(HttpServletRequest request) {

        // full replica, not only metadata
        boolean tablesOrViewsSupported = features.isSupported(Feature.REPLICA);
        // Archive counts as available when either the archive feature or the attachment archive
        // feature is supported and enabled.
        boolean archiveSupported = features.isSupportedAndEnabled(Feature.ARCHIVE) || features.isSupportedAndEnabled(Feature.ARCHIVE_ATTACHMENTS);

        UserCanDo canDo = new UserCanDo();

        // start with synchronization permissions

        if (request.isUserInRole("ROLE_PERMISSION_SYNCHRONIZATION_MANAGE")) {
            canDo.put(BulkActionEnum.EDIT_SCHEDULER, true);
            canDo.put(BulkActionEnum.DELETE, true);
            canDo.put(BulkActionEnum.ACTIVATE, true);
            canDo.put(BulkActionEnum.DEACTIVATE, true);
        }

        if (request.isUserInRole("ROLE_PERMISSION_SYNCHRONIZATION_EXECUTE_CLEAN_AND_SYNC")) {
            // Clean-and-archive needs the REPLICA feature and an archive feature. For example,
            // with REPLICA supported and both archive features off, a holder of this role gets
            // CLEAN_AND_SYNCHRONIZE but not CLEAN_AND_ARCHIVE.
            canDo.put(BulkActionEnum.CLEAN_AND_ARCHIVE, tablesOrViewsSupported && archiveSupported);
            canDo.put(BulkActionEnum.CLEAN_AND_SYNCHRONIZE, tablesOrViewsSupported);
            // Full backup depends only on the backups feature, not on REPLICA.
            canDo.put(BulkActionEnum.FULL_BACKUP, features.isSupportedAndEnabled(Feature.BACKUPS));
        }

        if (request.isUserInRole("ROLE_PERMISSION_SYNCHRONIZATION_EXECUTE_DIFF")) {
            canDo.put(BulkActionEnum.DIFFERENTIAL_SYNCHRONIZATION, features.isSupportedAndEnabled(Feature.DIFFERENTIAL_SYNCHRONIZATION));
        }

        // The same sync-from role gates both SYNC_FROM and SYNC_DISPLAY_VALUES, and both also
        // require REPLICA support.
        if (request.isUserInRole("ROLE_PERMISSION_SYNCHRONIZATION_EXECUTE_SYNC_FROM")) {
            canDo.put(BulkActionEnum.SYNC_FROM, tablesOrViewsSupported);
        }

        if (request.isUserInRole("ROLE_PERMISSION_SYNCHRONIZATION_EXECUTE_SYNC_FROM")) {
            canDo.put(BulkActionEnum.SYNC_DISPLAY_VALUES, tablesOrViewsSupported);
        }

        // Holding any one of the execute permissions is enough to resume or stop synchronizations.
        if (RequestUtils.isUserInAnyRole(request, PermissionEnum.getExecutePermissions())) {
            canDo.put(BulkActionEnum.RESUME, true);
            canDo.put(BulkActionEnum.STOP, true);
        }

        if (request.isUserInRole("ROLE_PERMISSION_SYNCHRONIZATIONS_EXPORT")) {
            canDo.put(BulkActionEnum.EXPORT, true);
        }

        return canDo;
    }

}
