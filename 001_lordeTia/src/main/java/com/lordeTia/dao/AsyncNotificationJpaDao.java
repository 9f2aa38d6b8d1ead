/*
 * Looks up async notification entities by name through a named query and turns an absent match
 * into null.
 */
package com.lordeTia.dao;

import com.lordeTia.domain.async.AsyncNotificationEntity;

import jakarta.persistence.NoResultException;

import org.springframework.stereotype.Repository;

@Repository
public class AsyncNotificationJpaDao extends LordeTiaJpaBaseDao<AsyncNotificationEntity> implements AsyncNotificationDao {

    public AsyncNotificationJpaDao() {
        super(AsyncNotificationEntity.class);
    }

    @Override
    public AsyncNotificationEntity findByName(String name) {
        AsyncNotificationEntity asyncNotificationEntity;

        try {
            var query = getEntityManager().createNamedQuery("AsyncNotification.findByName");
            query.setParameter("name", name);
            asyncNotificationEntity = (AsyncNotificationEntity) query.getSingleResult();
        } catch (NoResultException ex) {
            asyncNotificationEntity = null;
        }
        return asyncNotificationEntity;
    }

}
