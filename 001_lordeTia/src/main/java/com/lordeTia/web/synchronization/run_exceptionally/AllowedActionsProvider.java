/*
 * Builds the list of actions the requesting user may run for one synchronization. The
 * synchronization's workflow picks either the archive list or the sync list. Each action is kept
 * only if the user holds any of its roles. DIFF_SYNC must also pass the diff-sync support check.
 */
package com.lordeTia.web.synchronization.run_exceptionally;

import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.service.synchronization.SynchronizationService;
import com.lordeTia.service.synchronization.feature_check.DiffSyncAllowedChecker;
import com.lordeTia.web.utils.RequestUtils;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AllowedActionsProvider {
	private final SynchronizationService syncService;
	private final DiffSyncAllowedChecker diffSyncAllowedChecker;

	@Autowired
	public AllowedActionsProvider(SynchronizationService syncService, DiffSyncAllowedChecker diffSyncAllowedChecker) {
		this.syncService = syncService;
		this.diffSyncAllowedChecker = diffSyncAllowedChecker;
	}

	public List<Action> getActions(Long syncId, HttpServletRequest request) {
		SynchronizationEntity sync = syncService.findById(syncId);
		// An archive-workflow synchronization offers only ARCHIVE and CLEAN_AND_ARCHIVE. Any other
		// offers the four sync actions.
		List<Action> availableActions = sync.isArchiveWorkflow() ? Action.getArchiveActions() : Action.getSyncActions();

		List<Action> actions = new ArrayList<>(availableActions.size());
		for(Action action: availableActions) {
			boolean hasPermissions = RequestUtils.isUserInAnyRole(request, action.getAnyPermissions());
			// Short-circuiting means the support check runs only for DIFF_SYNC, and only when the
			// role check has passed. Kept actions stay in the order of the source list.
			if(hasPermissions && (action != Action.DIFF_SYNC ||
					diffSyncAllowedChecker.check(sync) == DiffSyncAllowedChecker.CheckResult.SUPPORTED)) {
				actions.add(action);
			}
		}

		return actions;
	}
}
