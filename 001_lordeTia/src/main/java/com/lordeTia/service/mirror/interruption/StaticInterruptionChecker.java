/*
 * Uses one mutable flag: check throws InterruptedJobException while the flag is set, and
 * setInterrupted can change it later. The no-argument constructor starts uninterrupted.
 */
package com.lordeTia.service.mirror.interruption;

import com.lordeTia.service.mirror.InterruptedJobException;

public class StaticInterruptionChecker implements SyncRunInterruptionChecker {

	private boolean interrupted;
	
	public StaticInterruptionChecker() {
		this(false);
	}
	
	public StaticInterruptionChecker(boolean interrupted) {
		this.interrupted = interrupted;
	}
	
	@Override
	public void check() {
		if (interrupted) {
			throw new InterruptedJobException();
		}
	}

	public void setInterrupted(boolean interrupted) {
		this.interrupted = interrupted;
	}
	
}
