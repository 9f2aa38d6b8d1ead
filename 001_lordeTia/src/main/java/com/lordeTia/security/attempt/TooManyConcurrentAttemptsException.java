package com.lordeTia.security.attempt;

import org.springframework.security.core.AuthenticationException;

/**
 * Thrown when there are too many concurrent login attempts for the same username.
 */
public class TooManyConcurrentAttemptsException extends AuthenticationException {

	/**
	 * Raised from the per-username counter update in LoginAttemptLimiterImpl when the limit is
	 * exceeded.
	 */
	public TooManyConcurrentAttemptsException() {
		super("Too many concurrent login attempts.");
	}

}
