/*
 * Binds the generic JPA base DAO to the async notification message entity by passing its class, so
 * base operations know which entity to handle.
 */
package com.lordeTia.dao;

import com.lordeTia.domain.async.AsyncNotificationMessageEntity;

import org.springframework.stereotype.Repository;

@Repository
public class AsyncNotificationMessageJpaDao extends LordeTiaJpaBaseDao<AsyncNotificationMessageEntity> implements AsyncNotificationMessageDao {
    public AsyncNotificationMessageJpaDao() {
        super(AsyncNotificationMessageEntity.class);
    }
}
