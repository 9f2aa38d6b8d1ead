/*
 * Turns a placeholder value into display content for a given activity log entry.
 */
package com.lordeTia.web.synchronization.activity;

import com.lordeTia.domain.activity.ActivityLogEntity;

import java.util.Optional;

public interface DynamicValueResolver {

	Optional<Object> resolve(Object value, ActivityLogEntity activityLogEntity);

}
