/*
 * Tracks failed logins per username and maps a failed count to a delay.
 */
package com.lordeTia.security.attempt;

import java.util.Optional;

public interface LoginAttemptService {

	void successfulLogin(String username);

	void failedLogin(String username);

	Optional<Long> getFailedLoginCount(String username);

	Long getDelay(Optional<Long> failedLoginCount);
}
