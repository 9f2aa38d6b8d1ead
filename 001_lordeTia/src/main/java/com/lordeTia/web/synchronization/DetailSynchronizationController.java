/*
 * Serves the detail page of one synchronization, identified by the syncId path segment, and
 * handles the action buttons posted from it. A GET fills the model with the synchronization, its
 * view entity, charts, schedulers, readable query text and the button state attributes. The button
 * helpers all share one in-progress flag, so run, cancel, activation and sync buttons are judged
 * from the same moment. Each POST is chosen by its action parameter; most go through
 * executeAction, which runs one SynchronizationActionService call, logs a
 * SchedulerServiceException instead of rethrowing it and redirects back to this page.
 */
package com.lordeTia.web.synchronization;

import com.aspectworks.awf.messages.MessageContextHolder;
import com.lordeTia.domain.activity.ActivityLogEntity;
import com.lordeTia.domain.activity.ActivityLogStatus;
import com.lordeTia.domain.synchronization.LoadExecutionType;
import com.lordeTia.domain.synchronization.MirrorTableEntities;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.domain.synchronization.SynchronizationViewEntity;
import com.lordeTia.dto.snc.Indexes;
import com.lordeTia.mirrordb.MirrorDatabaseWrapper;
import com.lordeTia.mirrordb.MirrorDatabases;
import com.lordeTia.mirrordb.MirrorDbConfiguration;
import com.lordeTia.service.chart.ChartService;
import com.lordeTia.service.chart.DurationChart;
import com.lordeTia.service.chart.SynchronizedCountChart;
import com.lordeTia.service.index.IndexReplicationFeature;
import com.lordeTia.service.scheduler.SchedulerService;
import com.lordeTia.service.scheduler.SchedulerServiceException;
import com.lordeTia.service.synchronization.SynchronizationService;
import com.lordeTia.service.synchronization.SynchronizationViewService;
import com.lordeTia.service.synchronization.action.ActionAvailabilityChecker;
import com.lordeTia.service.synchronization.action.SynchronizationActionService;
import com.lordeTia.util.JsonConverter;
import com.lordeTia.util.LocalizationHelper;
import com.lordeTia.util.LocalizedElapsedTimeHelper;
import com.lordeTia.web.AwfUtils;
import com.lordeTia.web.api.ApiSynchronizationController;
import com.lordeTia.web.breadcrumbs.Breadcrumb;
import com.lordeTia.web.components.DataViewerLink;
import com.lordeTia.web.components.EditSettingsPageLink;
import com.lordeTia.web.components.LocalDirView;
import com.lordeTia.web.filter.query.EncodedQueryConverter;
import com.lordeTia.web.support.DateParsingSupport;
import com.lordeTia.web.support.SnowObjectTypeHelper;
import com.lordeTia.web.synchronization.buttons.EditSettingsButton;
import com.lordeTia.web.synchronization.buttons.SynchronizeButton;
import com.lordeTia.web.synchronization.controllerSupport.DoubleConfirmDelete;
import com.lordeTia.web.synchronization.controllerSupport.SchedulerFormatter;
import com.lordeTia.web.synchronization.run_exceptionally.SyncFrom;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Date;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
@RequestMapping("/synchronization/{syncId}")
@Breadcrumb(
        url = "/synchronization/{syncId}",
        key = "breadcrumb.synchronization.detail",
        parent = ListSynchronizationsController.class
)
public class DetailSynchronizationController
{
    /**
     * Model key for the local directory path, which is set to an empty string when the
     * synchronization has none.
     */
    private static final String LOCAL_DIR_ABSOLUTE = "localDirAbsolute";
    /**
     * View name rendered by showPage.
     */
    private static final String SYNCHRONIZATION_DETAIL = "detailSynchronization";
    /**
     * SLF4J pattern whose single placeholder takes the description passed to executeAction, giving
     * for example "Action failed: Cancel Synchronization."; the exception passed after it is
     * logged as the stack trace rather than filling a placeholder.
     */
    private static final String ERROR_OCCURRED_PATTERN = "Action failed: {}.";
    private static final String ERROR_DIF_SYNC_MSG = "Error occurred during difference synchronization.";

    private final Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * These three model keys are written in every branch of prepareSyncStates, so the template
	 * finds a value for them whatever the synchronization kind.
	 */
	private static final String CLEAN_STATE = "cleanState";
	private static final String SYNC_FROM_STATE = "syncFromState";
	private static final String SYNC_DV_STATE = "syncDisplayValuesState";

	@Autowired
    private SynchronizationViewService synchronizationViewService;

	@Autowired
    private LocalizationHelper localizationHelper;

	@Autowired
    private SynchronizationActionService syncActionService;

	@Autowired
    private SynchronizationService synchronizationService;

	@Autowired
    private SchedulerService schedulerService;

	@Autowired
    private ApiSynchronizationController api;

	@Autowired
    private IndexReplicationFeature indexReplicationFeature;;

	@Autowired
    private ActionAvailabilityChecker actionAvailabilityChecker;

	@Autowired
    private JsonConverter jsonConverter;

	@Autowired
    private SyncFrom syncFrom;

	@Autowired
    private DateParsingSupport dateParsingSupport;

	@Autowired
    private SynchronizeButton synchronizeButton;

	@Autowired
    private EditSettingsButton editSettingsButton;

	@Autowired
    private MirrorDatabases mirrorDatabases;

	@Autowired
	private ChartService chartService;

	@Autowired
	private SchedulerFormatter schedulerFormatter;

	@Autowired
	private DoubleConfirmDelete doubleConfirmDelete;

	@Autowired
	private EncodedQueryConverter encodedQueryConverter;

	@Autowired
	private DataViewerLink dataViewerLink;

	@Autowired
	private LocalDirView localDirView;

    @GetMapping
    public String showPage(@PathVariable Long syncId,
                           ModelMap model, HttpServletRequest request)
    {
		// Charts need only the id, so they are added before the synchronization entity is loaded.
		initCharts(syncId, model);

		SynchronizationEntity sync = synchronizationService.findSynchronizationWithDetails(syncId);
		// Index DTOs are built only from the columns chosen for synchronization, and are later
		// turned into a map by column.
		Indexes indexes = sync.getSnowObject().getTablesMetaData().getAllIndexesFromColumnsToSync().toDtoList();
        SynchronizationViewEntity syncViewEntity = synchronizationViewService.findById(syncId);
		// The mirror database is found by the synchronization's priority id; its configuration
		// feeds only the usesDatabase flag below.
		MirrorDatabaseWrapper mirrorDatabaseWrapper = mirrorDatabases.findByMirrorDbId(sync.getMirrorDbPriorityId());
		MirrorDbConfiguration mirrorDbConfiguration = mirrorDatabaseWrapper.getMirrorDbConfiguration();

		prepareData(model, syncViewEntity, sync);
        // Button states come from the view entity's running flag and the scheduler's waiting flag;
        // see prepareSynchronizationButtons.
        prepareSynchronizationButtons(model, syncViewEntity, sync, request);

		model.addAttribute("columns", sync.getSnowObject().getAllColumns());
		model.addAttribute("syncType", sync.getSnowObject().getType().getCode());
		model.addAttribute("doubleConfirmDelete", doubleConfirmDelete.enabled(sync.getSnowObject().getType()));
		model.addAttribute("synchronization", sync);
		model.addAttribute("usesDatabase", mirrorDbConfiguration.usesDatabase());
		model.addAttribute("synchronizationMirrorTableNames", new MirrorTableEntities(sync.getMirrorTables()).getNamesOverview());
		// These are single-entry maps keyed by the synchronization's entity id, and Map.of throws
		// a NullPointerException on a null key or value.
		model.addAttribute("isWaitingMap", Map.of(sync.getEntityId(), syncViewEntity.isWaiting()));
		model.addAttribute("isRunningMap", Map.of(sync.getEntityId(), syncViewEntity.isRunning()));
		model.addAttribute("lastLog", syncViewEntity.getLastLog());
		model.addAttribute("nextStart", syncViewEntity.getNextStart());
		model.addAttribute("nextIncrementalStart", syncViewEntity.getNextIncrementalStart());
		model.addAttribute("nextFullStart", syncViewEntity.getNextFullStart());
		// Only the incremental scheduler's days are shown here; additional schedulers appear in
		// the schedulers list.
		model.addAttribute("weekDays", schedulerFormatter.getCommaSeparatedDays(sync.getIncrementalLoadScheduler().getDaysOfWeek()));
		// The delete type's message key is localized with no message arguments.
		model.addAttribute("deleteStrategy", localizationHelper.localize(sync.getDeleteType().getKey(), null));

		model.addAttribute("defaultFullLoadSchedulerExecutionType", LoadExecutionType.getFullLoadDefault());
		model.addAttribute("settingsPageName", new EditSettingsPageLink().getName(sync));
		model.addAttribute("indexReplicationEnabled", indexReplicationFeature.isEnabled(sync));
		model.addAttribute("indexesByColumn", indexes.toColumnIndexesMap());

		// The stored user query is turned into readable text, using the object's name and type as
		// context.
		String formattedQuery = encodedQueryConverter.rawQueryToHumanReadable(
			sync.getSnowObject().getUserQueryEntity().getUserQuery(),
			sync.getSnowObject().getName(),
			sync.getSnowObject().getType()
		);

		model.addAttribute("formattedEncodedQuery", formattedQuery);

		// The default start for Synchronize From is computed for this id and formatted the way a
		// user would type it.
		model.addAttribute("syncFromDefault", dateParsingSupport.formatToUserInput(syncFrom.getSyncFromDefaultValue(syncId)));
		model.addAttribute("schedulers", getSchedulers(sync));
		// When no local directory applies, usesLocalDir is false and the path attribute holds an
		// empty string rather than null.
		Optional<String> localDir = localDirView.getValue(sync);
		model.addAttribute("usesLocalDir", localDir.isPresent());
		model.addAttribute(LOCAL_DIR_ABSOLUTE, localDir.orElse(""));

        return SYNCHRONIZATION_DETAIL;
    }

	/**
	 * Lists the incremental scheduler first, then each additional scheduler in list order, as
	 * (label, timing text) pairs. A scheduler whose execution type is null gets the
	 * incremental-synchronization label. For example, an untyped incremental scheduler plus two
	 * additional ones gives three pairs, and the first carries the incremental label.
	 */
	private Object getSchedulers(SynchronizationEntity sync) {

		return Stream.concat(
			Stream.of(sync.getIncrementalLoadScheduler()),
			sync.getAdditionalSchedulers().stream()
		).map(scheduler ->
			Pair.of(
				scheduler.getExecutionType() != null
					?scheduler.getExecutionType().getLabel()
					: LoadExecutionType.INCREMENTAL_SYNCHRONIZATION.getLabel(),
				schedulerFormatter.getTimingInfo(scheduler)
			)
		).toList();
	}

	/**
	 * Both chart objects go into the model as JSON text, not as objects.
	 */
	private void initCharts(Long syncId, ModelMap model) {

		SynchronizedCountChart synchronizedCounts = chartService.getSynchronizedCounts(syncId);
		model.addAttribute("synchronizedCounts", jsonConverter.convertToJson(synchronizedCounts));

		DurationChart durationChart = chartService.getLastSynchronizationsDurationGraph(syncId);
		model.addAttribute("synchronizationDurations", jsonConverter.convertToJson(durationChart));
	}

    /**
     * Execute this synchronization right here.
     */
    @PostMapping(params = "action=synchronizeNow")
    public String synchronizeNow(@PathVariable Long syncId)
    {
        return executeAction(syncId, () ->
			syncActionService.runSynchronization(syncId), "Synchronize Now");
    }

	@PostMapping(params = "action=differentialSynchronization")
	public String differentialSynchronization(@PathVariable Long syncId)
	{
		return executeAction(syncId, () ->
			syncActionService.differentialSynchronization(syncId), "Differential Synchronization");
	}

	@PostMapping(params = "action=runExceptionally")
	public String runExceptionally(@PathVariable Long syncId) {
		// This action only redirects; the run-exceptionally flow has its own page under this
		// synchronization's path.
		return "redirect:/synchronization/"+syncId+"/runExceptionally";
	}

	@PostMapping(params = "action=syncFrom")
	public String syncFrom(@PathVariable Long syncId, @RequestParam("syncFromLong") Long syncFromLong)
	{
		// The posted value is read as milliseconds since the epoch, the unit java.util.Date(long)
		// expects, and is logged before the run starts.
		Date syncFrom = new Date(syncFromLong);
		logger.info("Sync from = {}", syncFrom);
		return executeAction(syncId, () ->
            syncActionService.syncFrom(syncId, syncFrom), "Synchronize From");
	}

	@PostMapping(params = "action=syncDisplayValues")
	public String syncDisplayValues(@PathVariable Long syncId)
	{
		logger.info("Sync display values");
		// Runs with the service's default config, as the consistency check below also does.
		return executeAction(syncId, () ->
            syncActionService.syncDisplayValues(syncId, SynchronizationActionService.Config.DEFAULT_CONFIG), "Synchronize Display Values");
	}

	@PostMapping(params = "action=consistencyCheck")
	public String consistencyCheck(@PathVariable Long syncId)
	{
		logger.info("Consistency Check synchronization.");
		return executeAction(syncId, () ->
			syncActionService.consistencyCheck(syncId, SynchronizationActionService.Config.DEFAULT_CONFIG), "Run Consistency Check");
	}

	@PostMapping(params = "action=resumeLastSync")
	public String resumeLastSync(@PathVariable Long syncId)
	{
		return executeAction(syncId, () ->
            syncActionService.resumeLastSync(syncId), "Resume Synchronization");
	}

	@PostMapping(params = "action=cancelSynchronization")
	public String cancelSynchronization(@PathVariable Long syncId)
	{
		return executeAction(syncId, () ->
            syncActionService.cancelSynchronization(syncId), "Cancel Synchronization");
	}

	@PostMapping(params = "action=activateSynchronization")
	public String activateSynchronization(@PathVariable Long syncId)
	{
		return executeAction(syncId, () ->
			syncActionService.activateSynchronization(syncId), "Activate Synchronization");
	}

	@PostMapping(params = "action=deactivateSynchronization")
	public String deactivateSynchronization(@PathVariable Long syncId)
	{
		// Calls the plural deactivateSynchronizations with this single id.
		return executeAction(syncId, () ->
			syncActionService.deactivateSynchronizations(syncId), "Deactivate Synchronization");
	}

	@PostMapping(params = "action=deleteSynchronization")
	public String deleteSynchronization(@PathVariable Long syncId, @RequestParam("deleteTables") boolean delete)
	{
		// Deletion bypasses executeAction because it ends on the synchronization list, not on this
		// synchronization's page; the deleteTables flag is passed through unchanged.
		try {
			api.deleteSynchronization(syncId, delete);
			MessageContextHolder.getMessageContext().addSuccess("application.synchronizationDetail.delete.success", new Object[0]);
		} catch (SchedulerServiceException e) {
			// The success message is added only when the delete returns normally; on
			// SchedulerServiceException the failure is only logged and the user gets no message.
			logger.error("Error occurred during deleting synchronization.", e);
		}
		return "redirect:/synchronization";
	}

	@PostMapping(params = "action=deleteAndSynchronize")
	public String cleanAndSynchronize(@PathVariable Long syncId)
	{
		// This handler is mapped from action=deleteAndSynchronize although the method is named
		// cleanAndSynchronize, so the form must post that action value.
		return executeAction(syncId, () ->
			syncActionService.cleanAndSynchronize(syncId), "Clean and Synchronize");
	}

    /**
     * Runs one action and redirects to this synchronization's detail page when the action returns
     * or throws SchedulerServiceException. That exception must be unchecked, since Runnable.run
     * declares none, and it is logged through ERROR_OCCURRED_PATTERN without being shown to the
     * user. Any other runtime exception is not caught here and leaves the method without the
     * redirect.
     */
    private String executeAction(Long syncId, Runnable action, String actionDescription)
    {
        try
        {
            action.run();
        }
        catch (SchedulerServiceException e)
        {
            logger.error(ERROR_OCCURRED_PATTERN, actionDescription, e);
        }
        return "redirect:/synchronization/" + syncId;
    }

	private void prepareData(ModelMap model, SynchronizationViewEntity synchronizationViewEntity, SynchronizationEntity sync)
	{
		// The data tab flag is based on the synchronization entity, while the id, name and last
		// log below come from the view entity.
		model.addAttribute("dataTabEnabled", dataViewerLink.isEnabled(sync));

		ActivityLogEntity lastLog = synchronizationViewEntity.getLastLog();

		model.addAttribute("lastLog", lastLog);
		model.addAttribute("syncId", synchronizationViewEntity.getEntityId());
		model.addAttribute("syncName", synchronizationViewEntity.getName());

		// set data for synchronization status icon
		if (lastLog != null)
		{
			// With no last log, both attributes are absent rather than null, so the template must
			// handle a missing value.
			model.addAttribute("lastSyncStatus", lastLog.getStatus());
			model.addAttribute("lastLogId", lastLog.getEntityId());
		}

		// prepare duration pill
		Long duration = synchronizationViewEntity.getLastDuration();
		String localizedDuration = null;
		if (duration != null)
		{
			// With no last duration, the duration attribute is still added, but as null.
			localizedDuration = LocalizedElapsedTimeHelper.getLocalizedTimeElapsed(duration);
		}

		model.addAttribute("duration", localizedDuration);
		model.addAttribute("snowObjectAsNumber", SnowObjectTypeHelper.asNumber(sync.getSnowObject()));
	}

    /**
     * Computes isInProgress once and passes it to every helper so all buttons agree; it is true
     * when the view entity reports running or the scheduler reports the synchronization as
     * waiting. Call order matters: prepareSyncStates runs last, and for archive workflows it
     * replaces the readonly deleteStrategyState set by prepareSettingsAndSchedulerButtons with
     * hidden.
     */
    private void prepareSynchronizationButtons(ModelMap model, SynchronizationViewEntity synchronizationView, SynchronizationEntity sync, HttpServletRequest request)
    {
		boolean isInProgress = synchronizationView.isRunning() || schedulerService.isWaiting(sync);
		ActivityLogEntity lastLog = synchronizationView.getLastLog();

		prepareRunAndCancelButtons(model, sync, request, isInProgress, lastLog);
		prepareActivationButtons(model, sync, isInProgress);
		prepareSettingsAndSchedulerButtons(model, sync, request, isInProgress);
		prepareSyncStates(model, sync, request, isInProgress);
    }

	private void prepareRunAndCancelButtons(ModelMap model, SynchronizationEntity sync, HttpServletRequest request, boolean isInProgress, ActivityLogEntity lastLog) {
		// Only one of cancelVisibility and runVisibility is set; the other is left out of the
		// model.
		if (isInProgress) {
			model.addAttribute("cancelVisibility", true);
			// The flag given to isComponentDisabled is true while the last log is already
			// CANCELING, so a second cancel is not offered; a null last log leaves the flag false.
			model.addAttribute("cancelState", AwfUtils.isComponentDisabled(lastLog != null && lastLog.getStatus() == ActivityLogStatus.CANCELING));
			model.addAttribute("resumeLastSyncState", AwfUtils.isComponentEnabled(false));
		} else {
			model.addAttribute("runVisibility", true);
			// Run needs both an enabled synchronization and the incremental execute role; lacking
			// either sets the disabling flag.
			model.addAttribute("runState", AwfUtils.isComponentDisabled(
				!sync.isEnabled() || !request.isUserInRole("ROLE_PERMISSION_SYNCHRONIZATION_EXECUTE_INCREMENTAL")));

			// Outside a run, getEnabledOrHiddenState receives true only when the synchronization
			// is enabled and the checker allows a resume.
			var resumeAvailability = actionAvailabilityChecker.canResume(sync.getEntityId());
			model.addAttribute("resumeLastSyncState", AwfUtils.getEnabledOrHiddenState(sync.isEnabled() && resumeAvailability.isCanResume()));
		}
	}

	private void prepareActivationButtons(ModelMap model, SynchronizationEntity sync, boolean isInProgress) {
    	// Deactivation is blocked while a run is in progress; the activate button gets only a
    	// visibility flag and no state attribute.
    	if (sync.isEnabled()) {
			model.addAttribute("deactivateVisibility", true);
			model.addAttribute("deactivateState", AwfUtils.isComponentDisabled(isInProgress));
		} else {
			model.addAttribute("activateVisibility", true);
		}
	}

	private void prepareSettingsAndSchedulerButtons(ModelMap model, SynchronizationEntity sync, HttpServletRequest request, boolean isInProgress) {
		model.addAttribute("settingsButtonState", editSettingsButton.getState(isInProgress));
		model.addAttribute("settingsButtonEditMappingsState", editSettingsButton.getEditMappingButtonState(sync, isInProgress));

		// Schedule is fixed to enabled and delete strategy to readonly; prepareSyncStates may
		// later hide the delete strategy.
		model.addAttribute("scheduleButtonState", "enabled");
		model.addAttribute("diffState", synchronizeButton.getDiffSyncState(sync, request));
		model.addAttribute("diffStateTooltipKey", synchronizeButton.getDiffSyncTooltipKey(sync));
		model.addAttribute("deleteStrategyState", "readonly");
	}

	private void prepareSyncStates(ModelMap model, SynchronizationEntity sync, HttpServletRequest request, boolean isInProgress) {
		// There are three exclusive kinds. Backup types offer full backup in place of clean and
		// set no runExceptionallyState. Archive workflows offer run-exceptionally and hide the
		// delete strategy. All others offer clean, run-exceptionally, sync-from and display
		// values. For example, an enabled, idle backup synchronization viewed by a user with the
		// clean-and-sync role passes false to isComponentDisabled for fullBackupState, while
		// clean, sync-from and display values are hidden.
		if (sync.isBackupOrBackupAttachmentType()) {
			model.addAttribute(CLEAN_STATE, "hidden");
			model.addAttribute("fullBackupState", AwfUtils.isComponentDisabled(isInProgress || !sync.isEnabled() ||
				!request.isUserInRole("ROLE_PERMISSION_SYNCHRONIZATION_EXECUTE_CLEAN_AND_SYNC")));
			model.addAttribute(SYNC_FROM_STATE, "hidden");
			model.addAttribute(SYNC_DV_STATE, "hidden");
		} else if (sync.isArchiveWorkflow()) {
			model.addAttribute(CLEAN_STATE, "hidden");
			model.addAttribute("runExceptionallyState", AwfUtils.isComponentDisabled(isInProgress || !sync.isEnabled()));
			model.addAttribute(SYNC_FROM_STATE, "hidden");
			model.addAttribute(SYNC_DV_STATE, "hidden");
			model.addAttribute("deleteStrategyState", "hidden");
		} else {
			model.addAttribute(CLEAN_STATE, AwfUtils.isComponentDisabled(isInProgress || !sync.isEnabled() ||
				!request.isUserInRole("ROLE_PERMISSION_SYNCHRONIZATION_EXECUTE_CLEAN_AND_SYNC")));
			model.addAttribute("runExceptionallyState", AwfUtils.isComponentDisabled(isInProgress || !sync.isEnabled()));
			model.addAttribute("fullBackupState", "hidden");
			model.addAttribute(SYNC_FROM_STATE, AwfUtils.isComponentDisabled(isInProgress || !sync.isEnabled() ||
				!request.isUserInRole("ROLE_PERMISSION_SYNCHRONIZATION_EXECUTE_SYNC_FROM")));
			// Display values are gated by the same sync-from role as the Synchronize From button.
			model.addAttribute(SYNC_DV_STATE, AwfUtils.isComponentDisabled(isInProgress || !sync.isEnabled() ||
				!request.isUserInRole("ROLE_PERMISSION_SYNCHRONIZATION_EXECUTE_SYNC_FROM")));
		}

		// Here the delete button's state is computed only from isInProgress, not from the enabled
		// flag or a role.
		model.addAttribute("deleteState", AwfUtils.isComponentDisabled(isInProgress));
		// The data viewer URL is added for every synchronization kind.
		model.addAttribute("viewDataUrl", dataViewerLink.getUrl(sync));
	}
}
