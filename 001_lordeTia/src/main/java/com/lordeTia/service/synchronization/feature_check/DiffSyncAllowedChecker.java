/*
 * Decides whether differential synchronization may be used for one or more syncs and returns the
 * first reason that blocks it. The single-sync overloads wrap their input in one-element lists and
 * delegate to the list version. assertIsSupported turns any result other than SUPPORTED into an
 * exception. The decision combines the license feature flag, the synced object's type and view
 * mode, each sync's mirror database type and the enabled flags.
 */
package com.lordeTia.service.synchronization.feature_check;

import com.google.common.collect.ImmutableList;
import com.lordeTia.database.DatabaseType;
import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.domain.snow.SnowViewEntity;
import com.lordeTia.domain.snow.ViewSynchronizationType;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.mirrordb.MirrorDatabases;
import com.lordeTia.service.features.Feature;
import com.lordeTia.service.features.Features;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

@Component
public class DiffSyncAllowedChecker {

	private final Features features;

	private final MirrorDatabases mirrorDatabases;

	@Autowired
	public DiffSyncAllowedChecker(
		Features features,
		MirrorDatabases mirrorDatabases
	) {
		this.features = features;
		this.mirrorDatabases = mirrorDatabases;
	}

	public CheckResult check(SynchronizationEntity sync) {
		return check(
			new SyncInfo(
				sync.getSnowObject().getType(),
				SnowViewEntity.getViewSyncType(sync.getSnowObject()),
				sync.isEnabled()
			),
			sync.getId()
		);
	}

	public CheckResult check(
		SyncInfo syncInfo,
		Long syncId
	) {
		return check(
			ImmutableList.of(syncInfo),
			ImmutableList.of(syncId)
		);
	}

	/**
	 * Checks run in a fixed order and the first hit wins, so an unlicensed batch that also
	 * contains a backup reports NOT_PERMITTED_WITH_CURRENT_LICENSE. The type and mirror checks
	 * block the whole batch if any one item fails, but the enabled check passes as long as one
	 * item is enabled. Empty lists on a licensed install pass every anyMatch check and then give
	 * SYNC_NOT_ENABLED, because noneMatch is true on an empty stream.
	 */
	public CheckResult check(
		ImmutableList<SyncInfo> syncInfos,
		ImmutableList<Long> syncIds
	) {
		var isDiffSupported = features.isSupported(Feature.DIFFERENTIAL_SYNCHRONIZATION);

		CheckResult checkResult;

		if (!isDiffSupported) {
			checkResult = CheckResult.NOT_PERMITTED_WITH_CURRENT_LICENSE;
		} else if (syncInfos.stream().anyMatch(it -> SynchronizationEntity.isFullLoadView(it.type, it.viewSynchronizationType))) {
			checkResult = CheckResult.NOT_SUPPORTED_FOR_FULL_LOAD_VIEWS;
		} else if (syncInfos.stream().anyMatch(it -> SnowEntityDefinitionType.BACKUP_AND_BACKUP_ATTACHMENT_SET.contains(it.type))) {
			checkResult = CheckResult.NOT_SUPPORTED_FOR_BACKUPS;
		} else if (syncIds.stream().anyMatch((var syncId) -> !DatabaseType.isDatabase(mirrorDatabases.findBySyncId(syncId).getMirrorDbConfiguration().getMirrorDbType()))) {
			checkResult = CheckResult.NOT_SUPPORTED_FOR_CLOUD_FILES;
		} else if (syncInfos.stream().noneMatch(it -> it.enabled)) {
			checkResult = CheckResult.SYNC_NOT_ENABLED;
		} else {
			checkResult = CheckResult.SUPPORTED;
		}

		return checkResult;
	}

	/**
	 * Spring's Assert.isTrue throws IllegalArgumentException with this message for every result
	 * other than SUPPORTED.
	 */
	public void assertIsSupported(SynchronizationEntity sync) {
		Assert.isTrue(
			this.check(sync) == CheckResult.SUPPORTED,
			"Differential synchronization is not supported for this synchronization."
		);
	}

	public enum CheckResult {
		SUPPORTED,
		NOT_PERMITTED_WITH_CURRENT_LICENSE,
		NOT_SUPPORTED_FOR_FULL_LOAD_VIEWS,
		NOT_SUPPORTED_FOR_BACKUPS,
		NOT_SUPPORTED_FOR_CLOUD_FILES,
		SYNC_NOT_ENABLED
	}

	/**
	 * The check lambdas read its private fields directly, which Java allows because the class is
	 * nested in the checker.
	 */
	public static class SyncInfo {

		private final SnowEntityDefinitionType type;

		private final Optional<ViewSynchronizationType> viewSynchronizationType;

		private final boolean enabled;

		public SyncInfo(
			SnowEntityDefinitionType type,
			Optional<ViewSynchronizationType> viewSynchronizationType,
			boolean enabled
		) {
			this.type = type;
			this.viewSynchronizationType = viewSynchronizationType;
			this.enabled = enabled;
		}
	}
}
