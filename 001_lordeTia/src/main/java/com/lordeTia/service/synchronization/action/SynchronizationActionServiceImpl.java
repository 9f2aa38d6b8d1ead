/*
 * Routes synchronization commands to pluggable action beans by way of a context object. Each
 * public method builds a SynchronizationActionContext that names an action class and carries any
 * settings. executeAction finds the injected SynchronizationAction reporting that class and calls
 * its single-id or collection execute. Most commands then poke the scheduler thread, and
 * activation changes also notify the plugin executor. Deletes skip the poke, and the
 * metadata-change marker bypasses the action list entirely.
 */
package com.lordeTia.service.synchronization.action;

import com.lordeTia.domain.sncPlugin.SncPluginTopic;
import com.lordeTia.domain.snow.Workflow;
import com.lordeTia.domain.synchronization.LoadExecutionType;
import com.lordeTia.service.LordeTiaException;
import com.lordeTia.service.mirror.db.CleanAndSyncToTmpTable;
import com.lordeTia.service.scheduler.SchedulerService;
import com.lordeTia.service.sncPlugin.SncPluginExecutor;
import com.lordeTia.service.synchronization.action.impl.ActivateAction;
import com.lordeTia.service.synchronization.action.impl.CancelAction;
import com.lordeTia.service.synchronization.action.impl.CancelSynchronizationsResult;
import com.lordeTia.service.synchronization.action.impl.CleanActionContext;
import com.lordeTia.service.synchronization.action.impl.CleanActionResult;
import com.lordeTia.service.synchronization.action.impl.CleanAndSynchronizeAction;
import com.lordeTia.service.synchronization.action.impl.CleanAndSynchronizeResult;
import com.lordeTia.service.synchronization.action.impl.DeactivateAction;
import com.lordeTia.service.synchronization.action.impl.DeleteSynchronizationActionContext;
import com.lordeTia.service.synchronization.action.impl.DiffSyncActionContext;
import com.lordeTia.service.synchronization.action.impl.DifferentialSynchronizationResult;
import com.lordeTia.service.synchronization.action.impl.ResumeLastSyncAction;
import com.lordeTia.service.synchronization.action.impl.ResumeLastsSyncResult;
import com.lordeTia.service.synchronization.action.impl.RunSynchronizationActionContext;
import com.lordeTia.service.synchronization.action.impl.RunSynchronizationsResult;
import com.lordeTia.service.synchronization.action.impl.SyncFromActionContext;
import com.lordeTia.service.synchronization.action.impl.SyncFromResult;
import com.lordeTia.service.synchronization.action.impl.consistencycheck.ConsistencyCheckActionContext;
import com.lordeTia.service.synchronization.action.impl.consistencycheck.ConsistencyCheckResult;
import com.lordeTia.service.synchronization.action.impl.displayvalues.SyncDisplayValuesActionContext;
import com.lordeTia.service.synchronization.action.impl.displayvalues.SyncDisplayValuesResult;
import com.lordeTia.service.synchronization.action.impl.metadatachange.MetaDataChangeSync;

import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;

@Service("synchronizationActionService")
public class SynchronizationActionServiceImpl implements SynchronizationActionService
{
	public static final Config DEFAULT_CONFIG = Config.DEFAULT_CONFIG;
	/**
	 * Derived from Config.DEFAULT_CONFIG with the execution type forced to CLEAN_AND_SYNCHRONIZE
	 * and the workflow set to Workflow.allWithoutArchive(); single-id cleanAndSynchronize uses it
	 * when no config is given.
	 */
	public static final Config DEFAULT_CLEAN_AND_SYNC_CONFIG = new Config(Config.DEFAULT_CONFIG, LoadExecutionType.CLEAN_AND_SYNCHRONIZE, 0, Workflow.allWithoutArchive());
	/**
	 * Same derivation as the clean-and-sync default but limited to Workflow.onlyArchive(), so
	 * cleanAndArchive runs CleanAndSynchronizeAction and differs from cleanAndSynchronize only
	 * through this config.
	 */
	public static final Config DEFAULT_CLEAN_AND_ARCHIVE_CONFIG = new Config(Config.DEFAULT_CONFIG, LoadExecutionType.CLEAN_AND_SYNCHRONIZE, 0, Workflow.onlyArchive());
	/**
	 * Used by every differential sync call that does not pass its own DiffSyncConfig, including
	 * the whole collection overload.
	 */
	public static final DiffSyncConfig DEFAULT_DIFF_SYNC_CONFIG = new DiffSyncConfig(false, null, null, null, null, null, null, null);

	@Autowired private SchedulerService schedulerService;

	/**
	 * Spring injects every SynchronizationAction bean here, and setActions can replace the list;
	 * list order decides which bean wins when two report the same action class.
	 */
	@Autowired private List<SynchronizationAction> actions;
	@Autowired private SncPluginExecutor sncPluginExecutor;
	@Autowired private MetaDataChangeSync metaDataChangeSync;

	@Override
	public void runSynchronization(final Long id)
	{
		runSynchronization(id, IncrementalSyncConfig.DEFAULT_CONFIG);
	}

	@Override
	public void runSynchronization(final Long id, final IncrementalSyncConfig config)
	{
		// The poke comes after execute, so if the action throws, the scheduler is not poked.
		executeAction(id, new RunSynchronizationActionContext(config));
		schedulerService.pokeSchedulerThread();
	}

	@Override
	public RunSynchronizationsResult runSynchronizations(final List<Long> ids)
	{
		// The list overload builds its context with the no-argument constructor instead of passing
		// IncrementalSyncConfig.DEFAULT_CONFIG as the single-id path does.
		RunSynchronizationsResult result = executeAction(ids, new RunSynchronizationActionContext());
		schedulerService.pokeSchedulerThread();
		return result;
	}

	@Override
	public void cancelSynchronization(final Long id)
	{
		executeAction(id, CancelAction.getContext());
		schedulerService.pokeSchedulerThread();
	}

	@Override
	public CleanActionResult clearSynchronization(final Long id, final CleanAndSyncToTmpTable cleanAndSyncToTmpTable)
	{
		// Only the enabled flag of cleanAndSyncToTmpTable reaches the action, and a null argument
		// fails here before any action is looked up.
		CleanActionResult result = executeAction(id, new CleanActionContext(cleanAndSyncToTmpTable.isEnabled()));
		schedulerService.pokeSchedulerThread();
		return result;
	}

	@Override
	public void activateSynchronization(final Long id)
	{
		executeAction(id, ActivateAction.getContext());
		schedulerService.pokeSchedulerThread();
		// Plugin notification under SYNCHRONIZATION_DEFINITION runs after both the action and the
		// poke, and it is skipped if the action throws.
		sncPluginExecutor.execute(SncPluginTopic.SYNCHRONIZATION_DEFINITION, id);
	}

	@Override
	public void activateSynchronizations(final List<Long> ids)
	{
		executeAction(ids, ActivateAction.getContext());
		schedulerService.pokeSchedulerThread();
		sncPluginExecutor.execute(SncPluginTopic.SYNCHRONIZATION_DEFINITION, ids);
	}

	@Override
	public void deactivateSynchronizations(final Long id)
	{
		executeAction(id, DeactivateAction.getContext());
		schedulerService.pokeSchedulerThread();
		sncPluginExecutor.execute(SncPluginTopic.SYNCHRONIZATION_DEFINITION, id);
	}

	/**
	 * Spring Security evaluates this role before the body runs when the call goes through the
	 * Spring proxy; the single-id overload above carries no such annotation.
	 */
	@PreAuthorize("hasRole('ROLE_PERMISSION_SYNCHRONIZATION_MANAGE')")
	@Override
	public void deactivateSynchronizations(final List<Long> ids)
	{
		executeAction(ids, DeactivateAction.getContext());
		schedulerService.pokeSchedulerThread();
		sncPluginExecutor.execute(SncPluginTopic.SYNCHRONIZATION_DEFINITION, ids);
	}

	@Override
	public void differentialSynchronization(final Long id)
	{
		differentialSynchronization(id, DEFAULT_DIFF_SYNC_CONFIG);
	}

	@Override
	public void differentialSynchronization(final Long id, final DiffSyncConfig config)
	{
		executeAction(id, new DiffSyncActionContext(config));
		schedulerService.pokeSchedulerThread();
	}

	@Override
	public DifferentialSynchronizationResult differentialSynchronization(final Collection<Long> ids)
	{
		// A collection call cannot take a custom DiffSyncConfig; it always uses
		// DEFAULT_DIFF_SYNC_CONFIG.
		DiffSyncActionContext actionContext = new DiffSyncActionContext(DEFAULT_DIFF_SYNC_CONFIG);
		DifferentialSynchronizationResult result = executeAction(ids, actionContext);
		schedulerService.pokeSchedulerThread();
		return result;
	}

	@Override
	public void syncFrom(final Long id, final Date syncFrom)
	{
		syncFrom(id, syncFrom, DEFAULT_CONFIG);
	}

	@Override
	public void syncFrom(final Long id, final Date syncFrom, final Config configuration)
	{
		executeAction(id, new SyncFromActionContext(syncFrom, configuration));
		schedulerService.pokeSchedulerThread();
	}

	@Override
	public SyncFromResult syncFrom(final Collection<Long> ids, final Date syncFrom)
	{
		// Unlike the single-id overloads, this context is built from the date alone, with no
		// Config.
		SyncFromResult result = executeAction(ids, new SyncFromActionContext(syncFrom));
		schedulerService.pokeSchedulerThread();
		return result;
	}

	@Override
	public void syncDisplayValues(final Long syncId, final Config config)
	{
		executeAction(syncId, new SyncDisplayValuesActionContext(config));
		schedulerService.pokeSchedulerThread();
	}

	@Override
	public SyncDisplayValuesResult syncDisplayValues(final Collection<Long> ids, final Config config)
	{
		SyncDisplayValuesResult result = executeAction(ids, new SyncDisplayValuesActionContext(config));
		schedulerService.pokeSchedulerThread();
		return result;
	}

	@Override
	public void consistencyCheck(final Long syncId, final Config config)
	{
		executeAction(syncId, new ConsistencyCheckActionContext(config));
		schedulerService.pokeSchedulerThread();
	}

	@Override
	public ConsistencyCheckResult consistencyCheck(final Collection<Long> synchronizationIds, final Config config)
	{
		ConsistencyCheckResult result = executeAction(synchronizationIds, new ConsistencyCheckActionContext(config));
		schedulerService.pokeSchedulerThread();
		return result;
	}

	@Override
	public void resumeLastSync(final Long id)
	{
		// Wraps the id so single and bulk resumes share one path; List.of throws on a null id, and
		// the bulk result is discarded.
		resumeLastSync(List.of(id));
	}

	@Override
	public ResumeLastsSyncResult resumeLastSync(final Collection<Long> ids)
	{
		final ResumeLastsSyncResult result = executeAction(ids, ResumeLastSyncAction.getContext());
		schedulerService.pokeSchedulerThread();
		return result;
	}

	@Override
	public void deleteSynchronization(final Long id, final boolean deleteAllRelatedData)
	{
		// A single delete always passes false for the middle flag and for ignoreMissing, and the
		// scheduler is not poked afterwards.
		executeAction(id, new DeleteSynchronizationActionContext(deleteAllRelatedData, false, false));
	}

	@Override
	public void deleteSynchronizations(final List<Long> ids, final boolean deleteAllRelatedData, final boolean ignoreMissing)
	{
		// The middle flag is true only for more than one id; for example 3 ids give true and 1 id
		// gives false.
		executeAction(ids, new DeleteSynchronizationActionContext(deleteAllRelatedData, ids.size() > 1, ignoreMissing));
	}

	@Override
	public void cleanAndSynchronize(final Long id)
	{
		cleanAndSynchronize(id, DEFAULT_CLEAN_AND_SYNC_CONFIG);
	}

	@Override
	public void cleanAndSynchronize(final Long id, final Config config)
	{
		// The Void type argument marks that no result is returned, and the given config travels
		// with the generic context to CleanAndSynchronizeAction.
		executeAction(id, new SynchronizationActionContext<Void>(CleanAndSynchronizeAction.class, config));
		schedulerService.pokeSchedulerThread();
	}

	@Override
	public CleanAndSynchronizeResult cleanAndSynchronize(final List<Long> ids)
	{
		// The list overload passes no config, unlike the single-id path, which passes
		// DEFAULT_CLEAN_AND_SYNC_CONFIG.
		CleanAndSynchronizeResult result = executeAction(ids, new SynchronizationActionContext<>(CleanAndSynchronizeAction.class));
		schedulerService.pokeSchedulerThread();
		return result;
	}

	@Override
	public void cleanAndArchive(final Long id)
	{
		executeAction(id, new SynchronizationActionContext<Void>(CleanAndSynchronizeAction.class, DEFAULT_CLEAN_AND_ARCHIVE_CONFIG));
		schedulerService.pokeSchedulerThread();
	}

	@Override
	public CleanAndSynchronizeResult cleanAndArchive(final List<Long> ids)
	{
		// Same action class as cleanAndSynchronize; only DEFAULT_CLEAN_AND_ARCHIVE_CONFIG makes it
		// an archive run.
		CleanAndSynchronizeResult result = executeAction(ids, new SynchronizationActionContext<>(CleanAndSynchronizeAction.class, DEFAULT_CLEAN_AND_ARCHIVE_CONFIG));
		schedulerService.pokeSchedulerThread();
		return result;
	}

	@Override
	public CancelSynchronizationsResult cancelSynchronization(final List<Long> ids)
	{
		// Bulk cancel builds a generic context around CancelAction.class, while single cancel
		// takes CancelAction.getContext().
		CancelSynchronizationsResult result = executeAction(ids, new SynchronizationActionContext<>(CancelAction.class));
		schedulerService.pokeSchedulerThread();
		return result;
	}

	@Override
	public void metaDataChangedSoThatCleanAndSyncIsRequired(final Long syncId, final String startedBy)
	{
		// Handled by metaDataChangeSync rather than the action list, and no scheduler poke
		// follows.
		metaDataChangeSync.createMarkerSynchronization(syncId, startedBy);
	}

	/**
	 * Linear scan in list order. If two actions report the same class, the first one wins. If none
	 * matches, LordeTiaException is thrown naming the class.
	 */
	private SynchronizationAction getAction(final Class<?> clazz)
	{
		for(SynchronizationAction action : actions)
		{
			// Class.equals is an exact match, so an action reporting a superclass or interface of
			// the requested class is not selected.
			if(action.getActionClass().equals(clazz))
			{
				return action;
			}
		}
		throw new LordeTiaException("Failed to find synchronization action " + clazz);
	}

	private <R, C extends SynchronizationActionContext<R>> R executeAction(final Long id, final C context)
	{
		// The unchecked cast trusts that the bean registered for the context's class returns the R
		// declared by that context; a mismatch surfaces as a ClassCastException at the caller's
		// assignment, not here.
		return (R)getAction(context.getActionClass()).execute(id, context);
	}

	private <R, C extends SynchronizationActionContext<R>> R executeAction(final Collection<Long> syncIds, final C context)
	{
		// Overload resolution sends any Collection argument, List included, here, so each bulk
		// command reaches the action's collection execute in a single call.
		return (R)getAction(context.getActionClass()).execute(syncIds, context);
	}

	/**
	 * Replacing the list keeps the same first-match rule in getAction, so the order of the new
	 * list decides duplicates.
	 */
	public void setActions(final List<SynchronizationAction> actions)
	{
		this.actions = actions;
	}
}
