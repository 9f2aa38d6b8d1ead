/*
 * Turns a checker's exception-based signal into a boolean. The result is true only when check
 * throws InterruptedJobException; a normal return or any other Exception yields false.
 */
package com.lordeTia.service.mirror.interruption;

import com.lordeTia.service.mirror.InterruptedJobException;

public class InterruptionCheckerUtils {

	private InterruptionCheckerUtils() {
		
	}
	
	public static boolean userRequestedInterruption(SyncRunInterruptionChecker interruptionChecker) {
		try {
			interruptionChecker.check();
			return false;
		} catch(InterruptedJobException ije) {
			return true;
		} catch(Exception e) {
			return false;
		}
	}
	
}
