/*
 * Wraps an authentication call so that login attempts for one username can be limited.
 */
package com.lordeTia.security.attempt;

import java.util.function.Supplier;

import org.springframework.security.core.Authentication;

public interface LoginAttemptLimiter {

	Authentication limit(String username, Supplier<Authentication> authenticator);
}
