/*
 * Replaces user time zones stored in the configuration DB that use the short IDs from
 * ZoneId.SHORT_IDS with the full zone IDs those keys map to. ensure runs one named bulk update per
 * map entry, all inside one transaction, and adds up the changed row counts for the final log. Its
 * execution point is before properties are loaded.
 */
package com.lordeTia.system.backwardsCompatibility.beforepropsloaded;

import com.lordeTia.dao.identity.UserDao;
import com.lordeTia.system.backwardsCompatibility.BackwardsCompatibility;
import com.lordeTia.system.backwardsCompatibility.BackwardsCompatibilityExecutionPoint;

import jakarta.persistence.Query;

import java.time.ZoneId;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class UserTimezoneJavaBackwardsCompatibility implements BackwardsCompatibility {

	private final Logger logger = LoggerFactory.getLogger(getClass());

	public static final String IS_FINISHED_PROPERTY_KEY = "lordeTia.backwardCompatibility.userTimeZone.finished";

	private final UserDao userDao;

	@Autowired
	public UserTimezoneJavaBackwardsCompatibility(UserDao userDao) {
		this.userDao = userDao;
	}

	@Override
	@Transactional
	public void ensure() {
		logger.info("Updating user timezones in configuration DB from deprecated timezone IDs to new IDs.");
		int totalUpdated = 0;

		// Each entry pairs a short ID with a full ID, for example "PST" with
		// "America/Los_Angeles".
		for (Map.Entry<String, String> e : ZoneId.SHORT_IDS.entrySet()) {
			Query namedQuery = userDao.getEntityManager().createNamedQuery("user.renameTimezoneForAllUsers");
			// The old value is a SimpleTimeZone with raw offset 0 whose ID is the short ID. The
			// new value is the TimeZone built from the mapped full ID.
			namedQuery.setParameter("oldTimezone", new SimpleTimeZone(0, e.getKey()));
			namedQuery.setParameter("newTimezone", TimeZone.getTimeZone(ZoneId.of(e.getValue())));
			// A bulk update returns the number of rows it changed. Entries that match no user
			// return 0 and are neither logged nor counted.
			int updatedCount = namedQuery.executeUpdate();
			if (updatedCount > 0) {
				logger.info("Updated user timezones for ID: {} to new ID: {}", e.getKey(), e.getValue());
				totalUpdated += updatedCount;
			}
		}

		logger.info("Total user timezones updated: {}", totalUpdated);
		logger.info("Finished.");
	}

	@Override
	public String getIsFinishedPropertyKey() {
		return IS_FINISHED_PROPERTY_KEY;
	}

	@Override
	public BackwardsCompatibilityExecutionPoint getExecutionPoint() {
		return BackwardsCompatibilityExecutionPoint.BEFORE_PROPERTIES_LOADED;
	}
}
