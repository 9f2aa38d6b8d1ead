/*
 * Counts the callers currently inside runInside and turns new callers away once closed. Entering,
 * leaving and closing all synchronize on the instance. waitUntilClosed polls through
 * WaitingSupport, running check before each look, until the count reaches zero.
 */
package com.lordeTia.service.mirror.replication.async.futures;

import com.lordeTia.service.mirror.replication.async.waiting.WaitingSupport;

public class FutureEntrance {
	private int visitors = 0;
	private boolean isOpen = true;

	private synchronized boolean enter() {
		if (isOpen) {
			++visitors;
		}
		return isOpen;
	}

	private synchronized void leave() {
		--visitors;
	}

	public synchronized void close() {
		isOpen = false;
	}

	public void waitUntilClosed(Runnable check) {
		final WaitingSupport waitingSupport = new WaitingSupport(250L);
		waitingSupport.waitForCondition(() -> {
			check.run();
			synchronized (this) {
				return visitors == 0;
			}
		}, 250L);
	}

	public boolean runInside(Runnable runnable) {
		boolean entered = false;
		try {
			entered = enter();
			if (!entered) {
				return false;
			}
			runnable.run();
			return true;
		} finally {
			if (entered) {
				leave();
			}
		}
	}
}
