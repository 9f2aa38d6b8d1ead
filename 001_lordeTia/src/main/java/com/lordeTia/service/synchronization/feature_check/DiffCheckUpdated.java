/*
 * Decides whether differential-sync update checks apply to a sync: the sync's own ENABLED or
 * DISABLED setting wins, and any other value falls back to the
 * lordeTia.replication.diffSync.checkUpdates property.
 */
package com.lordeTia.service.synchronization.feature_check;

import com.lordeTia.domain.synchronization.SynchronizationEntity;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class DiffCheckUpdated {

	@Value("${lordeTia.replication.diffSync.checkUpdates}")
	private boolean checkUpdates;

	public boolean isEnabled(SynchronizationEntity sync) {
		return switch (sync.getDiffCheckUpdates()) {
			case ENABLED -> true;
			case DISABLED -> false;
			default -> checkUpdates;
		};
	}
}
