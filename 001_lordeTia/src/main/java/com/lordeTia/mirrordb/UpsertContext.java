package com.lordeTia.mirrordb;

import com.lordeTia.service.LordeTiaException;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * May be shared between threads. The failed-id list, failure flag and first exception are guarded
 * by this object's monitor. The attachment counters are atomics and are not synchronized.
 */
public class UpsertContext {
	private final List<String> failedSysIds;
	private Exception exception;
	private boolean failed = false;
	private final boolean failImmediately;
	private final AtomicLong attachmentFailureCount = new AtomicLong();
	private final AtomicInteger encryptedAttachmentFailureCount = new AtomicInteger();

	/**
	 * A context for an upsert that can hold information about failed records, attachments, etc.
	 */
	public UpsertContext(boolean failImmediately) {
		this.failImmediately = failImmediately;
		failedSysIds = new LinkedList<>();
	}

	public synchronized int getTotalFailedRecordsCount() {
		return failedSysIds.size();
	}

	public synchronized void addFailedSysId(String sysId) {
		failedSysIds.add(sysId);
	}

	public synchronized void addFailedSysIds(Collection<String> sysIds) {
		failedSysIds.addAll(sysIds);
	}

	/**
	 * Returns a copy, so callers can iterate while other threads keep adding ids.
	 */
	public synchronized List<String> getFailedSysIds() {
		return new LinkedList<>(failedSysIds);
	}

	/**
	 * Once set, the flag stays true for the life of this context.
	 */
	public synchronized boolean lastBatchFailed() {
		return failed;
	}

	/**
	 * Only the first exception is kept, and later ones just mark the context failed. With
	 * failImmediately the exception is recorded before the throw, so getException still returns
	 * it.
	 */
	public synchronized void failWithFirstException(Exception e) {
		rememberFirstException(e);
		failed = true;

		if (failImmediately) {
			throw new LordeTiaException("Upsert failed.", e);
		}
	}

	/**
	 * If there is no exception yet, we store this one here. We do not fail,
	 * but we do not lose the info about the first exception either.
	 */
	public synchronized void rememberFirstException(Exception e) {
		if (exception == null) {
			exception = e;
		}
	}

	public synchronized Exception getException() {
		return exception;
	}

	public void incrementFailedAttachments(long count) {
		attachmentFailureCount.addAndGet(count);
	}

	public long getAttachmentFailureCount() {
		return attachmentFailureCount.get();
	}

	public void incrementFailedEncryptedAttachments(int count) {
		encryptedAttachmentFailureCount.addAndGet(count);
	}

	public int getAttachmentEncryptedFailureCount() {
		return encryptedAttachmentFailureCount.get();
	}

}
