/*
 * Contract for async notification message entities with only the inherited base operations.
 */
package com.lordeTia.dao;

import com.lordeTia.domain.async.AsyncNotificationMessageEntity;

public interface AsyncNotificationMessageDao extends LordeTiaBaseDao<AsyncNotificationMessageEntity> {
}
