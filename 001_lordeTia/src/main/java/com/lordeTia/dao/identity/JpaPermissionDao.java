package com.lordeTia.dao.identity;

import com.lordeTia.dao.LordeTiaJpaBaseDao;
import com.lordeTia.domain.identity.PermissionEntity;

import org.springframework.stereotype.Repository;

/**
 * Binds the generic JPA base DAO to PermissionEntity. All operations come from LordeTiaBaseDao.
 */
@Repository
public class JpaPermissionDao extends LordeTiaJpaBaseDao<PermissionEntity> implements PermissionDao {

    public JpaPermissionDao() {
        super(PermissionEntity.class);
    }
}
