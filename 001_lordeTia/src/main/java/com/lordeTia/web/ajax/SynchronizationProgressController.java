/*
 * Serves JSON progress lists for synchronizations through three ajax endpoints under /ajax. One
 * passes requested sync ids straight to the progress service. One queries finished activity logs
 * through a filter it builds, and one looks up each sync by id; both turn each result into a
 * SynchronizationProgress through the shared builder. Missing ids short-circuit to a shared empty
 * list.
 */
package com.lordeTia.web.ajax;

import com.lordeTia.dao.filter.Condition;
import com.lordeTia.dao.filter.ConditionGroup;
import com.lordeTia.dao.filter.SynchronizationFilterHelper;
import com.lordeTia.dao.filter.SynchronizationsFilter;
import com.lordeTia.domain.activity.ActivityLogViewEntity;
import com.lordeTia.service.ActivityLogService;
import com.lordeTia.service.synchronization.SynchronizationViewService;
import com.lordeTia.service.synchronization.progress.SyncProgressBuilder;
import com.lordeTia.service.synchronization.progress.SynchronizationProgressService;
import com.lordeTia.web.DashboardController;
import com.lordeTia.web.synchronization.filter.SynchronizationStatus;

import java.util.Arrays;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(
        value = "/ajax",
        produces = MediaType.APPLICATION_JSON_VALUE
)
public class SynchronizationProgressController {

    /**
     * Shared by every request that supplies no ids, so it is allocated only once.
     */
    private static final SynchronizationProgressList EMPTY_SYNC_PROGRESS_LIST = new SynchronizationProgressList(0);

    @Autowired
    private SynchronizationProgressService syncProgressService;

    @Autowired
    private SyncProgressBuilder synchronizationProgressBuilder;

    @Autowired
    private SynchronizationViewService synchronizationViewService;

    @Autowired
    private ActivityLogService activityLogService;

    @RequestMapping(value = "/synchronization/progress-list")
    public @ResponseBody SynchronizationProgressList getProgressList(@RequestParam(value = "id", required = false) Long[] ids, @RequestParam(value = "showLastRun", required = false) Boolean showLastRun) {
        if (ids == null) {
            return EMPTY_SYNC_PROGRESS_LIST;
        }
        List<Long> idList = Arrays.asList(ids);
        // An absent showLastRun parameter defaults to TRUE before the call is delegated.
        if (showLastRun == null) {
            showLastRun = Boolean.TRUE;
        }
        return syncProgressService.getSynchronizationProgressList(idList, showLastRun);
    }

    /**
     * Spring prefers the literal /upcoming mapping over this {type} pattern, so requests to that
     * path are not routed here.
     */
    @RequestMapping(value = "/synchronization/progress-list/{type}")
    public @ResponseBody SynchronizationProgressList getFailedProgressList(@PathVariable String type, @RequestParam(value = "activityLogId", required = false) List<Long> activityLogIds, SynchronizationsFilter filter) {

        //Do pagination logic
        filter.getPageInfo().setPageNumber(1);
        // Always the first page of DashboardController.PAGE_SIZE entries, replacing any paging the
        // client bound into the filter.
        filter.getPageInfo().setPageSize(DashboardController.PAGE_SIZE);

        //Sort so the latest updated activity is first
        if (filter.getOrderBy() == null) {
            // Applied only when the client sent no orderBy; any ordering the client sends is kept
            // as it is.
            filter.setAscending(new Boolean[] { false });
            filter.setOrderBy(new String[] { "endDate", "startDate"});
        }

        //Filter by status
        Condition c = SynchronizationFilterHelper.createNewStatusConditionItem(SynchronizationStatus.FINISHED);
        // FINISHED status is the base condition, wrapped alone in an OR group.
        ConditionGroup cg = SynchronizationFilterHelper.createNewGroup(ConditionGroup.ConditionGroupOperator.OR, c);

        ConditionGroup cg2 = null;
        //Filter by activity log ids
        if (activityLogIds != null) {
            // Given activity log ids narrow the result further; an empty list still builds a
            // condition.
            Condition c2 = SynchronizationFilterHelper.createNewActivityIdConditionItem(activityLogIds);
            cg2 = SynchronizationFilterHelper.createNewGroup(ConditionGroup.ConditionGroupOperator.OR, c2);
        }

        //Merge two filters
        if (cg2 != null) {
            // The two groups are joined by AND, so a log must be FINISHED and among the given ids:
            // ids 7 and 9 return at most those two logs, and only if they are finished.
            ConditionGroup resultGroup = SynchronizationFilterHelper.createNewGroup(ConditionGroup.ConditionGroupOperator.AND, cg, cg2);
            filter.setFilterConditions(resultGroup);
        } else {
            // Without ids, every finished log on the first page is returned.
            filter.setFilterConditions(cg);
        }

        List<ActivityLogViewEntity> lastActivityLogs = activityLogService.getActivityLogsList(filter);
        // Sized to the log count; the list holds one progress entry per log, in the order the
        // service returned the logs.
        SynchronizationProgressList list = new SynchronizationProgressList(lastActivityLogs.size());
        for (ActivityLogViewEntity lastActivityLog : lastActivityLogs) {
            list.add(synchronizationProgressBuilder.build(lastActivityLog));
        }

        return list;
    }

    /**
     * Builds one entry per requested id from the sync's view, passing Boolean.FALSE to the
     * builder; duplicate ids give duplicate entries, and the input order is kept.
     */
    @RequestMapping(value = "/synchronization/progress-list/upcoming")
    public @ResponseBody SynchronizationProgressList getUpcomingProgressList(@RequestParam(value = "id", required = false) List<Long> syncIds) {
        // A null or empty id list returns the shared empty list without any lookups.
        if (syncIds == null || syncIds.isEmpty()) {
            return EMPTY_SYNC_PROGRESS_LIST;
        }

        SynchronizationProgressList synchronizationProgresses = new SynchronizationProgressList(syncIds.size());
        for (Long syncId : syncIds) {
            synchronizationProgresses.add(synchronizationProgressBuilder
                    .build(synchronizationViewService.findById(syncId),
                    Boolean.FALSE));
        }

        return synchronizationProgresses;
    }
}
