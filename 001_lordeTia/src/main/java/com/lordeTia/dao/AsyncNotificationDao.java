/*
 * Data access contract for async notifications, adding a lookup by name.
 */
package com.lordeTia.dao;

import com.lordeTia.domain.async.AsyncNotificationEntity;

public interface AsyncNotificationDao extends LordeTiaBaseDao<AsyncNotificationEntity> {
    AsyncNotificationEntity findByName(String name);
}
