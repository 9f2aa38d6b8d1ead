/*
 * Wraps another MirrorDatabaseService and, when a dynamic property is true, coordinates writes per
 * table: upserts and updates take that table's read lock, so they can run together, while both
 * delete variants take its write lock and run alone. Locks are created on demand in a map with
 * weak values. The property is re-read on every call, so a call that starts while it is false
 * takes no lock even if a locked call on the same table is running.
 */
package com.lordeTia.mirrordb;

import com.google.common.collect.MapMaker;
import com.lordeTia.dto.snc.RecordList;
import com.lordeTia.service.mirror.Counts;
import com.lordeTia.service.mirror.SysColumns;
import com.lordeTia.service.mirror.db.DeleteConfig;
import com.lordeTia.util.thread.concurrency.ReadWriteLockUtils;

import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class SynchronizedAccessMirrorDatabaseService extends DelegatingMirrorDatabaseService {
	/**
	 * Weak values keep an entry only while some caller still references the lock, for example
	 * inside callWithReadLock; afterwards it may be collected and lockFor creates a fresh, unheld
	 * lock.
	 */
	private final ConcurrentMap<String, ReentrantReadWriteLock> locks = new MapMaker().weakValues().makeMap();
	private final ReadWriteLockUtils readWriteLockUtils;
	private final DynamicDatabaseProperties dynamicDatabaseProperties;

	public SynchronizedAccessMirrorDatabaseService(MirrorDatabaseService mirrorDatabaseService, ReadWriteLockUtils readWriteLockUtils, DynamicDatabaseProperties dynamicDatabaseProperties) {
		super(mirrorDatabaseService);
		this.readWriteLockUtils = readWriteLockUtils;
		this.dynamicDatabaseProperties = dynamicDatabaseProperties;
	}

	@Override
	public Counts upsertRecords(String tableName, RecordList records, SysColumns sysColumns,
	                            UpsertContext upsertContext, DeleteConfig deleteConfig, UpsertConfig upsertConfig) {
		// All four write methods read the same .delete key, so one flag governs them;
		// Boolean.parseBoolean gives false for null or anything but "true" in any case, so an
		// unset property means no locking.
		var useSerializableAccess = Boolean.parseBoolean(dynamicDatabaseProperties.getProperty("mirror.database.useSerializableAccess.delete"));
		if (!useSerializableAccess) {
			return super.upsertRecords(tableName, records, sysColumns, upsertContext, deleteConfig, upsertConfig);
		}
		// Read lock: concurrent upserts on one table proceed together but wait while a delete
		// holds the write lock.
		return readWriteLockUtils.callWithReadLock(lockFor(tableName), () -> super.upsertRecords(tableName, records, sysColumns, upsertContext, deleteConfig, upsertConfig));
	}

	@Override
	public Counts updateRecords(String tableName, RecordList records, SysColumns sysColumns,
	                            UpsertContext upsertContext, DeleteConfig deleteConfig, UpsertConfig upsertConfig) {
		var useSerializableAccess = Boolean.parseBoolean(dynamicDatabaseProperties.getProperty("mirror.database.useSerializableAccess.delete"));
		if (!useSerializableAccess) {
			return super.updateRecords(tableName, records, sysColumns, upsertContext, deleteConfig, upsertConfig);
		}
		return readWriteLockUtils.callWithReadLock(lockFor(tableName), () -> super.updateRecords(tableName, records, sysColumns, upsertContext, deleteConfig, upsertConfig));
	}

	@Override
	public long deleteRecords(String tableName, String softDeleteTable, RecordList data, SysColumns sysColumns, DeleteConfig deleteConfig) {
		var useSerializableAccess = Boolean.parseBoolean(dynamicDatabaseProperties.getProperty("mirror.database.useSerializableAccess.delete"));
		if (!useSerializableAccess) {
			return super.deleteRecords(tableName, softDeleteTable, data, sysColumns, deleteConfig);
		}
		// Write lock: waits until no upsert or update on this table holds the read lock, then
		// blocks them until the delete returns.
		return readWriteLockUtils.callWithWriteLock(lockFor(tableName), () -> super.deleteRecords(tableName, softDeleteTable, data, sysColumns, deleteConfig));
	}

	@Override
	public long deleteRecords(String tableName, String shardName, SysColumns sysColumns, DeleteConfig deleteConfig) {
		var useSerializableAccess = Boolean.parseBoolean(dynamicDatabaseProperties.getProperty("mirror.database.useSerializableAccess.delete"));
		if (!useSerializableAccess) {
			return super.deleteRecords(tableName, shardName, sysColumns, deleteConfig);
		}
		return readWriteLockUtils.callWithWriteLock(lockFor(tableName), () -> super.deleteRecords(tableName, shardName, sysColumns, deleteConfig));
	}

	/**
	 * Counts read holds across all threads; calling it for an unseen table creates a new lock and
	 * returns 0.
	 */
	public int getReadLockCount(String tableName) {
		return lockFor(tableName).getReadLockCount();
	}

	/**
	 * Estimated number of threads waiting for either the read or the write lock on this table.
	 */
	public int getQueueCount(String tableName) {
		return lockFor(tableName).getQueueLength();
	}

	/**
	 * Probes by taking and at once releasing the write lock, so it is true only if no thread held
	 * either lock at that instant; the answer can be stale before the caller acts on it.
	 */
	public boolean writeReadAvailable(String tableName) {
		return lockAvailable(lockFor(tableName).writeLock());
	}

	private ReentrantReadWriteLock lockFor(String tableName) {
		// computeIfAbsent on the concurrent map gives callers asking for the same table at the
		// same moment the same lock instance.
		return locks.computeIfAbsent(tableName, k -> new ReentrantReadWriteLock());
	}

	private boolean lockAvailable(Lock lock) {
		// Tracked outside the try so finally unlocks only after a successful tryLock, since
		// unlocking an unheld ReentrantReadWriteLock throws IllegalMonitorStateException.
		var canLock = false;
		try {
			canLock = lock.tryLock();
			return canLock;
		} finally {
			if (canLock) {
				lock.unlock();
			}
		}
	}

}
