/*
 * Contract for a filtered, paged list of notification DTOs, for notifications by synchronization,
 * and for a check that a schema-change notification applies.
 */
package com.lordeTia.dao;

import com.aspectworks.awf.page.Page;
import com.lordeTia.dao.filter.LordeTiaFilter;
import com.lordeTia.domain.notification.NotificationEntity;
import com.lordeTia.dto.NotificationDto;

import java.util.List;

public interface NotificationDao extends LordeTiaBaseDao<NotificationEntity> {
    Page<NotificationDto> findNotificationDtosByFilter(LordeTiaFilter filter);

    List<NotificationEntity> findBySyncId(Long syncId);

    boolean hasApplicableSchemaChangeNotificationForSynchronization(Long syncId);
}
