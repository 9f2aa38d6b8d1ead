/*
 * Serves the activity detail page of one synchronization run and the JSON endpoints that page
 * reads. showPage fills the model with the synchronization and the chosen log. When asked for the
 * running activity with log id 0, it first calls runningLogId to see whether that run's log exists
 * yet, and redirects once it does. phases loads the stored activity state of one log and returns
 * it as DTO JSON and translations JSON, with previous and next links built from the base URL.
 */
package com.lordeTia.web.synchronization.activity;

import com.lordeTia.domain.activity.ActivityLogEntity;
import com.lordeTia.domain.activity.ActivityLogStatus;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.domain.synchronization.SynchronizationViewEntity;
import com.lordeTia.service.ActivityLogService;
import com.lordeTia.service.mirror.replication.phase.Activity;
import com.lordeTia.service.mirror.replication.phase.ActivityJsonAccess;
import com.lordeTia.service.synchronization.SynchronizationService;
import com.lordeTia.service.synchronization.SynchronizationViewService;
import com.lordeTia.util.context.BaseUrlProvider;
import com.lordeTia.web.breadcrumbs.Breadcrumb;
import com.lordeTia.web.synchronization.dataView.DataViewVisibility;
import com.lordeTia.web.synchronization.history.HistorySynchronizationController;

import java.util.HashMap;
import java.util.Map;

import org.springframework.http.MediaType;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/synchronization/{syncId}/history/{logId}")
@Breadcrumb(url = "/synchronization/{syncId}/history/{logId}", key = "breadcrumb.synchronization.activity", parent = HistorySynchronizationController.class)
public class ActivitySynchronizationController {
    /**
     * View name returned by showPage on every path that does not redirect.
     */
    public static final String SYNCHRONIZATION_DETAIL = "detailActivity";

    private final SynchronizationService synchronizationService;
    private final SynchronizationViewService synchronizationViewService;
    private final ActivityTranslationsGenerator translationsGenerator;
    private final ActivityLogService activityLogService;
    private final ActivityJsonAccess activityJsonAccess;
    private final BaseUrlProvider baseUrlProvider;
    private final DataViewVisibility dataViewVisibility;

    public ActivitySynchronizationController(SynchronizationService synchronizationService,
                                             SynchronizationViewService synchronizationViewService,
                                             ActivityTranslationsGenerator translationsGenerator,
                                             ActivityLogService activityLogService,
                                             ActivityJsonAccess activityJsonAccess,
                                             BaseUrlProvider baseUrlProvider,
                                             DataViewVisibility dataViewVisibility) {
        this.synchronizationService = synchronizationService;
        this.synchronizationViewService = synchronizationViewService;
        this.translationsGenerator = translationsGenerator;
        this.activityLogService = activityLogService;
        this.activityJsonAccess = activityJsonAccess;
        this.baseUrlProvider = baseUrlProvider;
        this.dataViewVisibility = dataViewVisibility;
    }

    /**
     * With initializing set, the page never loads a log by id; it depends on runningLogId. For
     * example, syncId 5, logId 0, showRunningActivity=true and a log with id 42 already
     * initialized returns "redirect:/synchronization/5/history/42".
     */
    @GetMapping
    public String showPage(@PathVariable Long syncId,
                           @PathVariable Long logId,
                           @RequestParam(required = false) Boolean showRunningActivity,
                           ModelMap model) {
        // log id 0 with the running flag means the running activity's log may not exist yet
        final boolean initializing = logId.equals(0L) && Boolean.TRUE.equals(showRunningActivity);

        // The synchronization is loaded in both branches because the data tab flag and the
        // "synchronization" attribute are needed whatever log is shown.
        SynchronizationEntity sync = synchronizationService.findSynchronizationWithDetails(syncId);

        model.addAttribute("synchronization", sync);
        model.addAttribute("syncId", syncId);
        model.addAttribute("logId", logId);
        model.addAttribute("dataTabEnabled", dataViewVisibility.visible(sync.getMirrorDbPriorityId()));
        model.addAttribute("initializing", initializing);

        model.addAttribute("logId", logId);
        // runningLogId is called directly as a Java method here, so the JSON endpoint and the page
        // share one decision about whether the running log exists.
        if (initializing) {
            Map<String, Object> runningLog = runningLogId(syncId);
            if ((Boolean) runningLog.get("logInitialized") && runningLog.get("logId") != null) {
                return String.format("redirect:/synchronization/%s/history/%s", syncId, runningLog.get("logId"));
            } else if ((Boolean) runningLog.get("logInitialized")) {
                return String.format("redirect:/synchronization/%s", syncId);
            } else {
                // Adds logInitialized=false, logId=null and logStatus=RUNNING to the model,
                // replacing the "logId" attribute set above with null.
                model.addAllAttributes(runningLog);
                return SYNCHRONIZATION_DETAIL;
            }
        } else {
            // Any request that is not initializing takes this branch, including log id 0 without
            // the running flag.
            ActivityLogEntity activityLog = activityLogService.getActivityLog(logId);
            model.addAttribute("logId", logId);
            model.addAttribute("log", activityLog);
            // A finished log shows its own status name; any status that isFinished rejects is
            // shown as RUNNING.
            model.addAttribute("logStatus", ActivityLogStatus.isFinished(activityLog.getStatus()) ? activityLog.getStatus().name() : ActivityLogStatus.RUNNING.name());
            return SYNCHRONIZATION_DETAIL;
        }
    }

    /**
     * Reads both the synchronization view, for the initialized flag, and the synchronization
     * entity, for its last log. The last log's id is read only when the flag is true, and
     * logStatus is always RUNNING.
     */
    @GetMapping(value = "runningLogId", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseBody
    public Map<String, Object> runningLogId(@PathVariable Long syncId) {
        SynchronizationViewEntity syncView = synchronizationViewService.findById(syncId);
        SynchronizationEntity sync = synchronizationService.findSynchronizationWithDetails(syncId);
        Map<String, Object> map = new HashMap<>();
        map.put("logInitialized", syncView.isLogInitialized());
        map.put("logId", syncView.isLogInitialized() ? sync.getLastLog().getEntityId() : null);
        map.put("logStatus", ActivityLogStatus.RUNNING.name());
        return map;
    }

    /**
     * The raw state JSON is used twice: the translations are generated from it, and it is parsed
     * into an Activity and rebuilt as a DTO, so the page gets two separate JSON strings.
     */
    @GetMapping(value = "phases", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseBody
    public Object phases(@PathVariable Long syncId,
                         @PathVariable Long logId) {
        ActivityLogEntity activityLog = activityLogService.getActivityLog(logId);
        ActivityLogService.PreviousAndNextLogId previousAndNextLogId = activityLogService.getPreviousAndNextLogId(syncId, logId);

        String activityJson = activityJsonAccess.loadState(activityLog);
        String activityTranslationsJson = translationsGenerator.fromActivityJson(activityJson, activityLog);
        String activityDtoJson = ActivityDto.fromActivity(Activity.fromJson(activityJson)).toJson();

        Map<String, Object> navigation = new HashMap<>();
        navigation.put("previousLogId", previousAndNextLogId.previous());
        navigation.put("nextLogId", previousAndNextLogId.next());
        // When there is no neighbouring log, the link points to the current log with a "#" suffix.
        // For example, syncId 5 and logId 7 with no next log give base +
        // "/synchronization/5/history/7#".
        navigation.put("previousLogUrl", previousAndNextLogId.previous() == null ? createActivityUrl(syncId, logId, "#") : createActivityUrl(syncId, previousAndNextLogId.previous()));
        navigation.put("nextLogUrl", previousAndNextLogId.next() == null ? createActivityUrl(syncId, logId, "#") : createActivityUrl(syncId, previousAndNextLogId.next()));

        Map<String, Object> map = new HashMap<>();
        map.put("activityJson", activityDtoJson);
        map.put("activityTranslationsJson", activityTranslationsJson);
        map.put("activityNavigation", navigation);
        return map;
    }

    /**
     * Link to another log's page with no suffix.
     */
    private String createActivityUrl(Long syncId, Long logId) {
        return createActivityUrl(syncId, logId, "");
    }

    /**
     * The base URL is placed before the relative path, so the links returned in the JSON are
     * absolute.
     */
    private String createActivityUrl(Long syncId, Long logId, String suffix) {
        return baseUrlProvider.getValue() + String.format("/synchronization/%s/history/%s%s", syncId, logId, suffix);
    }
}
