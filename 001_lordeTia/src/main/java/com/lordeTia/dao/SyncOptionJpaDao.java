/*
 * Binds the JPA base DAO to SyncOptionEntity as a Spring repository, with no queries of its own.
 */
package com.lordeTia.dao;

import com.lordeTia.domain.synchronization.SyncOptionEntity;

import org.springframework.stereotype.Repository;

@Repository
public class SyncOptionJpaDao extends LordeTiaJpaBaseDao<SyncOptionEntity> implements SyncOptionDao {

    public SyncOptionJpaDao() {
        super(SyncOptionEntity.class);
    }
}
