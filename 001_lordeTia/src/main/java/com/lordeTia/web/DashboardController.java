/*
 * Builds the dashboard view in one of three tabs: past, failed or upcoming synchronizations. Every
 * handler first calls initPage for the summary attributes shared by all tabs, and then calls one
 * tab initializer. Each initializer normalizes the request-bound filter with initFilter and
 * replaces the filter's conditions with a group specific to that tab. It then sets the tab flags
 * and puts one page of rows under "synchronizations". Past and failed rows are activity log views
 * from ActivityLogService, and upcoming rows are DTOs from SynchronizationViewService.
 */
package com.lordeTia.web;

import com.aspectworks.awf.page.Page;
import com.lordeTia.dao.filter.Condition;
import com.lordeTia.dao.filter.ConditionEntry;
import com.lordeTia.dao.filter.ConditionGroup;
import com.lordeTia.dao.filter.LordeTiaFilter;
import com.lordeTia.dao.filter.SynchronizationFilterHelper;
import com.lordeTia.dao.filter.SynchronizationsFilter;
import com.lordeTia.domain.activity.ActivityLogEntity;
import com.lordeTia.domain.activity.ActivityLogStatus;
import com.lordeTia.domain.activity.ActivityLogViewEntity;
import com.lordeTia.dto.DashboardSynchronizationsInfoDto;
import com.lordeTia.dto.SynchronizationViewDto;
import com.lordeTia.service.ActivityLogService;
import com.lordeTia.service.chart.ChartService;
import com.lordeTia.service.synchronization.SynchronizationService;
import com.lordeTia.service.synchronization.SynchronizationViewService;
import com.lordeTia.system.properties.PropertiesAccessor;
import com.lordeTia.web.breadcrumbs.Breadcrumb;
import com.lordeTia.web.synchronization.filter.SynchronizationStatus;

import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("/dashboard")
@Breadcrumb(url = "/dashboard", key = "breadcrumb.dashboard")
public class DashboardController {

    public static final String DASHBOARD_VIEW_NAME = "dashboard";

    /**
     * initFilter forces this size onto every tab's filter, overriding any page size bound from the
     * request.
     */
    public static final Integer PAGE_SIZE = 10;

    @Autowired
    private PropertiesAccessor propertiesAccessor;

    @Autowired
    private ActivityLogService activityLogService;

    @Autowired
    private ChartService chartService;

    @Autowired
    private SynchronizationViewService synchronizationViewService;

    @Autowired
    private SynchronizationService synchronizationService;

    @GetMapping("/failedTab")
    public String showPageFailedSynchronizations(ModelMap model,
                                                 @ModelAttribute SynchronizationsFilter filter) {
        initPage(model);
        initFailedSynchronizationsTab(model, filter);
        return DASHBOARD_VIEW_NAME;
    }

    @GetMapping("/upcomingTab")
    public String showPageUpcomingSynchronizations(ModelMap model,
                                                   @ModelAttribute SynchronizationsFilter filter) {
        initPage(model);
        initUpcomingTab(model, filter);
        return DASHBOARD_VIEW_NAME;
    }

    /**
     * Mapped to both the bare /dashboard path and /pastTab, so the past tab is the one shown by
     * default.
     */
    @GetMapping({"", "/pastTab"})
    public String showPagePastSynchronizations(ModelMap model,
                                               @ModelAttribute SynchronizationsFilter filter) {
        initPage(model);
        initLastSynchronizationsTab(model, filter);
        return DASHBOARD_VIEW_NAME;
    }

    private void initLastSynchronizationsTab(ModelMap model, SynchronizationsFilter filter) {
        // With no orderBy bound from the request, this sorts rows by endDate, newest first.
        initFilter(filter, false, false);
        // Builds (status FINISHED) AND (last run within the configured range): each leaf condition
        // sits in its own single-item OR group, and the two groups are joined by AND.
        Condition c = SynchronizationFilterHelper.createNewStatusConditionItem(SynchronizationStatus.FINISHED);
        ConditionGroup cg = SynchronizationFilterHelper.createNewGroup(ConditionGroup.ConditionGroupOperator.OR, c);

        // Unlike the upcoming tab, no default is given for this range property.
        Integer range = propertiesAccessor.getRequiredProperty("lordeTia.dashboard.pastSynchronizationsRange", Integer.class);
        Condition c2 = SynchronizationFilterHelper.createNewDateConditionItemForRange(range, ConditionEntry.LAST_RUN);
        ConditionGroup cg2 = SynchronizationFilterHelper.createNewGroup(ConditionGroup.ConditionGroupOperator.OR, c2);
        ConditionGroup resultGroup = SynchronizationFilterHelper.createNewGroup(ConditionGroup.ConditionGroupOperator.AND, cg, cg2);

        // Overwrites whatever conditions the request bound into the filter, so only the paging and
        // ordering from the request carry over.
        filter.setFilterConditions(resultGroup);

        // Flags follow one pattern in all three tabs: the shown tab gets true and state
        // "disabled", the other two get false and "enabled", and dashboardTabAction names the
        // shown tab.
        model.addAttribute("showUpcomingSynchronizationsTab", false);
        model.addAttribute("showFailedSynchronizationsTab", false);
        model.addAttribute("showPastSynchronizationsTab", true);
        model.addAttribute("upcomingTabState", "enabled");
        model.addAttribute("failedTabState", "enabled");
        model.addAttribute("pastTabState", "disabled");
        model.addAttribute("dashboardTabAction", "/past");

        model.addAttribute("dashboardTabAction", "/past");
        Page<ActivityLogViewEntity> activityLogs = activityLogService.getActivityLogs(filter);
        model.addAttribute("synchronizations", activityLogs);
    }

    private void initFailedSynchronizationsTab(ModelMap model, SynchronizationsFilter filter) {
        initFilter(filter, false, true);
        // Same shape as the past tab, but for status FAILED and with its own range property.
        Condition c = SynchronizationFilterHelper.createNewStatusConditionItem(SynchronizationStatus.FAILED);
        ConditionGroup cg = SynchronizationFilterHelper.createNewGroup(ConditionGroup.ConditionGroupOperator.OR, c);

        Integer range = propertiesAccessor.getRequiredProperty("lordeTia.dashboard.failedSynchronizationsRange", Integer.class);
        Condition c2 = SynchronizationFilterHelper.createNewDateConditionItemForRange(range, ConditionEntry.LAST_RUN);
        ConditionGroup cg2 = SynchronizationFilterHelper.createNewGroup(ConditionGroup.ConditionGroupOperator.OR, c2);
        ConditionGroup resultGroup = SynchronizationFilterHelper.createNewGroup(ConditionGroup.ConditionGroupOperator.AND, cg, cg2);

        filter.setFilterConditions(resultGroup);

        model.addAttribute("showUpcomingSynchronizationsTab", false);
        model.addAttribute("showFailedSynchronizationsTab", true);
        model.addAttribute("showPastSynchronizationsTab", false);
        model.addAttribute("upcomingTabState", "enabled");
        model.addAttribute("failedTabState", "disabled");
        model.addAttribute("pastTabState", "enabled");
        model.addAttribute("dashboardTabAction", "/failed");

        model.addAttribute("dashboardTabAction", "/failed");

        Page<ActivityLogViewEntity> lastFails = activityLogService.getActivityLogs(filter);
        model.addAttribute("synchronizations", lastFails);
    }

    private void initUpcomingTab(ModelMap model, SynchronizationsFilter filter) {
        initFilter(filter, true, false);
        // Falls back to 12 when the property is absent.
        Integer range = propertiesAccessor.getProperty("lordeTia.dashboard.upcomingSynchronizationsRange", Integer.class, 12);
        // Filters on the NEXT_RUN entry only, with no status condition, so this single OR group is
        // the whole filter.
        Condition c = SynchronizationFilterHelper.createNewDateConditionItemForRange(range, ConditionEntry.NEXT_RUN);

        ConditionGroup cg = SynchronizationFilterHelper.createNewGroup(ConditionGroup.ConditionGroupOperator.OR, c);

        filter.setFilterConditions(cg);

        model.addAttribute("showUpcomingSynchronizationsTab", true);
        model.addAttribute("showFailedSynchronizationsTab", false);
        model.addAttribute("showPastSynchronizationsTab", false);
        model.addAttribute("upcomingTabState", "disabled");
        model.addAttribute("failedTabState", "enabled");
        model.addAttribute("pastTabState", "enabled");
        model.addAttribute("dashboardTabAction", "/upcoming");

        model.addAttribute("dashboardTabAction", "/upcoming");

        Page<SynchronizationViewDto> synchronizations = synchronizationViewService.findByFilter(filter);
        model.addAttribute("synchronizations", synchronizations);
        // Runs after the page is put in the model, so it relies on the model holding the same page
        // whose DTOs are edited here. Every row whose last sync status is not RUNNING, including a
        // null status, gets an empty duration.
        for (SynchronizationViewDto dto : synchronizations) {
            if (dto.getLastSyncStatus() != ActivityLogStatus.RUNNING) {
                dto.setDuration("");
            }
        }
    }

    /**
     * Fills the attributes common to all tabs and does not read the request filter, so these
     * values are the same whichever tab is shown.
     */
    private void initPage(ModelMap model) {
        initSyncInfoForDashboard(model);
        initLatestFails(model);
        initLastFails(model);

        model.addAttribute("dailySynchronizedCounts", chartService.getDailySynchronizedCountsAsJson());
    }

    private void initLatestFails(ModelMap model) {
        // The running filter asks for page 1 with a size of Integer.MAX_VALUE rather than
        // PAGE_SIZE; totalRunning is then the size of the returned list.
        SynchronizationsFilter runningFilter = new SynchronizationsFilter(1, Integer.MAX_VALUE);
        Condition c2 = SynchronizationFilterHelper.createNewStatusConditionItem(SynchronizationStatus.RUNNING);
        runningFilter.setFilterConditions(SynchronizationFilterHelper.createNewGroup(ConditionGroup.ConditionGroupOperator.OR, c2));

        // The fails list gets the argument 5, while totalFailed comes from a separate count by
        // FAILED status, so the two are computed independently.
        model.addAttribute("fails", synchronizationService.findFailedSyncs(5));
        model.addAttribute("totalFailed", synchronizationService.getSynchronizationsCount(ActivityLogStatus.FAILED));

        List<SynchronizationViewDto> runningSyncs = synchronizationViewService.findListByFilter(runningFilter);
        model.addAttribute("runningSyncs", runningSyncs);
        model.addAttribute("totalRunning", runningSyncs.size());
    }

    private void initSyncInfoForDashboard(ModelMap model) {
        Long totalCount = synchronizationService.getCount();
        // May be null; lastEndAvailable below turns that into 1 or 0, so the view has a plain
        // number to test.
        Date lastEnd = activityLogService.getMaxEndDate();
        model.addAttribute("synchronizationsInfo", new DashboardSynchronizationsInfoDto(totalCount, lastEnd));
        model.addAttribute("lastEndAvailable", lastEnd != null ? 1 : 0);
    }

    private void initLastFails(ModelMap model) {
        List<ActivityLogEntity> lastFails = activityLogService.findLastFails();
        model.addAttribute("lastFails", lastFails);
    }

    /**
     * Normalizes paging and default order in place. A page number below 0 becomes 1 (for example,
     * -3 becomes 1), while 0 is left as is. Ordering is set only when the request gave none:
     * upcoming sorts by nextStartLong and keeps the filter's ascending setting, and the other tabs
     * sort by endDate with ascending false. The page size is always reset to PAGE_SIZE, so a
     * request for 50 rows still gets 10.
     */
    private void initFilter(LordeTiaFilter filter, boolean upcomingTab, boolean failedTab) {
        if (filter.getPageInfo().getPageNumber() < 0) {
            filter.getPageInfo().setPageNumber(1);
        }
        if (filter.getOrderBy() == null) {
            String[] orderBy = new String[1];
            if (upcomingTab) {
                orderBy[0] = "nextStartLong";
            } else if (failedTab) {
                orderBy[0] = "endDate";
                filter.setAscending(new Boolean[]{false});
            } else {
                orderBy[0] = "endDate";
                filter.setAscending(new Boolean[]{false});
            }
            filter.setOrderBy(orderBy);
        }
        filter.getPageInfo().setPageSize(PAGE_SIZE);
    }

    /**
     * Despite the activity log name, this pair reads and replaces the synchronizationViewService
     * field used by the upcoming tab and initLatestFails; the activityLogService field is
     * untouched.
     */
    public SynchronizationViewService getActivityLogService() {
        return synchronizationViewService;
    }

    public void setActivityLogService(SynchronizationViewService activityLogService) {
        this.synchronizationViewService = activityLogService;
    }
}
