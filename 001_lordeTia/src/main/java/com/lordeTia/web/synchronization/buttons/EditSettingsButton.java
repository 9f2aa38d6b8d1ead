/*
 * Computes the state strings that render the edit-settings and edit-mapping buttons of a
 * synchronization. AwfUtils.isComponentDisabled turns the in-progress flag into the state when no
 * rule below applies.
 */
package com.lordeTia.web.synchronization.buttons;

import com.lordeTia.database.DatabaseType;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.mirrordb.MirrorDatabases;
import com.lordeTia.web.AwfUtils;

import org.springframework.stereotype.Component;

@Component
public class EditSettingsButton {

	private final MirrorDatabases mirrorDatabases;

	public EditSettingsButton(MirrorDatabases mirrorDatabases) {
		this.mirrorDatabases = mirrorDatabases;
	}

	public String getState(boolean isInProgress) {
		return AwfUtils.isComponentDisabled(isInProgress);
	}

	/**
	 * Attachment and backup syncs always get 'disabled'. A mirror whose type fails
	 * DatabaseType.isDatabase gets 'hidden'. Otherwise the state follows isInProgress.
	 */
	public String getEditMappingButtonState(SynchronizationEntity sync, boolean isInProgress) {

		if (sync.isAttachmentType() || sync.isBackupOrBackupAttachmentType()) {
			return "disabled";
		}

		DatabaseType databaseType = mirrorDatabases.findByMirrorDbId(sync.getMirrorDbPriorityId()).getMirrorDatabaseService().getDatabaseType();
		if (!DatabaseType.isDatabase(databaseType)) {
			return "hidden";
		}

		return AwfUtils.isComponentDisabled(isInProgress);
	}

}
