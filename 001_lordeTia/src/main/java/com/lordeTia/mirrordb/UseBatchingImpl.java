package com.lordeTia.mirrordb;

import com.lordeTia.database.DatabaseType;
import com.lordeTia.service.mirror.MirrorJobDataHolder;

import org.springframework.beans.factory.annotation.Autowired;

public class UseBatchingImpl implements MirrorDatabaseService.UseBatching {
	/**
	 * Field-injected; calling useBatching before injection throws NullPointerException.
	 */
	@Autowired
	MirrorJobDataHolder mirrorJobDataHolder;

	@Override
	public boolean useBatching() {
		// No batching for databases that merge instead of upserting; batching by default
		return mirrorJobDataHolder.getOptional()
				.map(it -> !DatabaseType.usesMergeInsteadOfUpsert(it.getMirrorDbType()))
				.orElse(true);
	}
}
