/*
 * Reads notification entities and turns them into DTOs. For the filtered page, the base class
 * supplies both the matching entities and the total count. Each entity is converted to a DTO, and
 * the filter's ordering is applied to the resulting page. The other two methods run named queries
 * keyed by synchronization id.
 */
package com.lordeTia.dao;

import com.aspectworks.awf.page.Page;
import com.aspectworks.awf.page.PageImpl;
import com.aspectworks.awf.page.PaginationList;
import com.lordeTia.dao.filter.LordeTiaFilter;
import com.lordeTia.domain.notification.NotificationEntity;
import com.lordeTia.dto.NotificationDto;

import jakarta.persistence.Query;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

@Repository
public class NotificationJpaDao extends LordeTiaJpaBaseDao<NotificationEntity> implements NotificationDao {

    public NotificationJpaDao() {
        super(NotificationEntity.class);
    }

    @Override
    public Page<NotificationDto> findNotificationDtosByFilter(LordeTiaFilter filter) {
        List<NotificationEntity> resultList = findByFilter(filter).getItems();
        List<NotificationDto> dtos = convertEntitiesToDtos(resultList);
        // The total comes from a separate count query, so the page knows the full number of
        // matches even though dtos holds only the items loaded for this page.
        return (Page<NotificationDto>) filter.applyOrderingTo(new PageImpl<>(new PaginationList<>(dtos, getCount(filter).intValue()), filter.getPageInfo()));
    }

    @Override
    public List<NotificationEntity> findBySyncId(Long syncId) {
        Map<String, Object> params = Map.of("syncId", syncId);
        // Uses the named query "NotificationEntity.findAllToSend", so the result contains only
        // what that query selects for the id.
        return find("NotificationEntity.findAllToSend", params);
    }

    private List<NotificationDto> convertEntitiesToDtos(List<NotificationEntity> entities) {
        List<NotificationDto> dtos = new ArrayList<>(entities.size());
        for (NotificationEntity entity : entities) {
            // A notification without a synchronization gets a null synchronization name in its DTO
            // instead of failing.
            String synchronizationName = null;
            if (entity.getSynchronization() != null) {
                synchronizationName = entity.getSynchronization().getName();
            }

            NotificationDto dtoToAdd = new NotificationDto(entity.getEntityId(), entity.getNotificationReceiver(), entity.getNotificationEvent(), synchronizationName);
            dtos.add(dtoToAdd);
        }
        return dtos;
    }

    @Override
    public boolean hasApplicableSchemaChangeNotificationForSynchronization(Long syncId) {
        Query query = getEntityManager().createNamedQuery("NotificationEntity.countApplicableSchemaChangeNotifications");
        query.setParameter("syncId", syncId);
        // Returns true whenever the count is above zero.
        return (Long) query.getSingleResult() > 0;
    }
}
