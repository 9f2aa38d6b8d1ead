/*
 * Keeps a failed-login count for each username. The count sits on the local user entity when one
 * exists, and otherwise in the cache named loginAttemptCache, so unknown usernames are counted
 * too. A successful login clears only the entity count; a cached count for an unknown username
 * stays as it is. getDelay turns a count into the pause to apply after a failure.
 */
package com.lordeTia.security.attempt;

import com.lordeTia.dao.identity.UserDao;
import com.lordeTia.domain.identity.UserEntity;
import com.lordeTia.service.cache.CacheService;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class LoginAttemptServiceImpl implements LoginAttemptService {

	private final Logger logger = LoggerFactory.getLogger(getClass());
	private final CacheService cacheService;

	private final UserDao userDao;

	public LoginAttemptServiceImpl(UserDao userDao, CacheService cacheService) {
		this.userDao = userDao;
		this.cacheService = cacheService;
	}

	@Override
	@Transactional
	public void successfulLogin(String username) {
		UserEntity user = userDao.findByUsername(username);
		if (user == null) {
			// no local user whose failed login count could be cleared
			return;
		}
		logger.debug("Clearing failed login count for '{}'", username);
		user.clearFailedLoginCount();
	}

	@Override
	@Transactional
	public void failedLogin(String username) {
		UserEntity user = userDao.findByUsername(username);
		Long newFailedLoginCount;
		if (user == null) {
			// the login attempt failed, no local user found to increase the count
			var loginAttemptCache = cacheService.getCache("loginAttemptCache");
			// The cache is keyed by the raw username, so getFailedLoginCount later finds this same
			// entry.
			Long currentCount = loginAttemptCache.get(username, Long.class);
			newFailedLoginCount = (currentCount == null ? 1L : currentCount + 1L);
			loginAttemptCache.put(username, newFailedLoginCount);
		} else {
			newFailedLoginCount = user.increaseFailedLoginCount();
		}

		logger.debug("Increasing failed login count for '{}'", username);
		logger.debug("Increased failed login count for '{}' to '{}'", username, newFailedLoginCount);
	}

	@Override
	@Transactional
	public Optional<Long> getFailedLoginCount(String username) {
		UserEntity user = userDao.findByUsername(username);
		// A local user's count always comes from the entity, even when it is null, so the cache is
		// never consulted for such a user.
		if (user != null) {
			return Optional.ofNullable(user.getFailedLoginCount());
		}
		var loginAttemptCache = cacheService.getCache("loginAttemptCache");
		return Optional.ofNullable(loginAttemptCache.get(username, Long.class));
	}

	@Override
	public Long getDelay(Optional<Long> failedLoginCount) {
		final long DELAY_MS = 2000L;
		final long MAX_DELAY_MS = 30000L;
		// Each failure after the first adds 2000 ms, capped at 30000: a count of 1 gives 0, 3
		// gives 4000 and 20 gives 30000, while an empty count gives 2000.
		return failedLoginCount.map(it -> Math.min(DELAY_MS * Math.max(0, it - 1), MAX_DELAY_MS)).orElse(DELAY_MS);
	}
}
