package com.lordeTia.security.attempt;

import com.lordeTia.service.LordeTiaException;
import com.lordeTia.service.mirror.errors.ErrorCode;
import com.lordeTia.util.thread.ThreadSleeper;
import com.lordeTia.web.api.ApiCall;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * The limiter is aware of the LoginAttemptService and only limits requests for users that already
 * failed to log-in at least once.
 */
@Component
public class LoginAttemptLimiterImpl implements LoginAttemptLimiter {

	private final Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * Per username, at most this many attempts may be in progress at once while the user already
	 * has failed logins; the next one is rejected.
	 */
	private static final int MAX_CONCURRENT_ATTEMPTS = 3;

	/**
	 * Maps a username to its attempts in progress; an entry is removed when its count drops to
	 * zero.
	 */
	private final ConcurrentHashMap<String, Integer> loginCounts = new ConcurrentHashMap<>();

	private final LoginAttemptService loginAttemptService;

	@Value("${lordeTia.security.preventConcurrentFailingLoginAttempts:true}")
	private boolean preventConcurrentFailingLoginAttempts;

	public LoginAttemptLimiterImpl(LoginAttemptService loginAttemptService) {
		this.loginAttemptService = loginAttemptService;
	}

	/*
		This components controls the website response time which makes it susceptible to timing attacks.
		Under ideal conditions and through the internet, an attacker should not be able to perform this
		type of attack, however, if he gains access to the environment where the web application is hosted
		(user on an underlying operating system or in a VM) and can evaluate its performance, deviations
		caused by this component may be visible.
	 */
	@Override
	@Transactional(propagation = Propagation.NEVER)
	public Authentication limit(String username, Supplier<Authentication> authenticator) {
		// Propagation.NEVER fails if a transaction is active, so each service call commits on its
		// own and the failure delay sleeps outside any transaction. The limiter is chosen once so
		// that start and finish use the same choice, even after a successful login clears the
		// failure count.
		Consumer<Runnable> concurrentRequestLimiter;

		boolean hasFailures = loginAttemptService.getFailedLoginCount(username).orElse(0L) > 0;

		if (preventConcurrentFailingLoginAttempts && hasFailures) {
			concurrentRequestLimiter = Runnable::run;
		} else {
			// no concurrent login attempt limit
			concurrentRequestLimiter = runnable -> {
			};
		}

		// set once this attempt holds a slot: an attempt refused by the limit releases none
		var slotTaken = new AtomicBoolean();
		try {
			concurrentRequestLimiter.accept(() -> {
				authenticationStarted(username);
				slotTaken.set(true);
			});
			var authentication = authenticator.get();
			loginAttemptService.successfulLogin(username);
			return authentication;
		} catch (Exception e) {
			handleFailedAuthentication(e, username);
			throw e;
		} finally {
			// Runs in finally so a failing or throwing authenticator still releases its slot.
			if (slotTaken.get()) {
				concurrentRequestLimiter.accept(() -> loginFinished(username));
			}
		}
	}

	private void handleFailedAuthentication(Exception e, String username) {
		// The failure is counted before the delay, so the first failure (count 1) gets no delay,
		// and rejected concurrent attempts count as failures too.
		loginAttemptService.failedLogin(username);
		if (TooManyConcurrentAttemptsException.class.isAssignableFrom(e.getClass())) {
			logger.debug("Too many login attempts.");
			// API callers get a TOO_MANY_AUTH_REQUESTS error. Other callers return here without a
			// delay, and limit rethrows the original exception.
			if (ApiCall.isApiRequest()) {
				throw new LordeTiaException(ErrorCode.TOO_MANY_AUTH_REQUESTS, e.getMessage(), e);
			} else {
				return;
			}
		}

		Long delay = loginAttemptService.getDelay(loginAttemptService.getFailedLoginCount(username));
		if (delay > 0) {
			logger.info("Bad credentials for user '{}'. Delay: {}", username, delay);
			new ThreadSleeper().sleepFor(delay);
		}
	}

	private void authenticationStarted(String username) {
		// compute is atomic per key; an exception thrown in the remapping function leaves the
		// stored count unchanged.
		loginCounts.compute(username, (key, value) -> {
			int newValue;
			if (value == null) {
				newValue = 1;
			} else {
				newValue = ++value;
			}

			if (newValue > MAX_CONCURRENT_ATTEMPTS) {
				throw new TooManyConcurrentAttemptsException();
			}

			return newValue;
		});
	}

	private void loginFinished(String username) {
		// Does nothing when the username has no entry.
		loginCounts.computeIfPresent(username, (key, count) -> {
			var newCount = --count;
			if (newCount <= 0) {
				return null;
			}
			return newCount;
		});
	}
}
