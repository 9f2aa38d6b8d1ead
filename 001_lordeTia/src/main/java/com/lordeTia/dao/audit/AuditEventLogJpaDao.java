/*
 * Spring repository for AuditEventLogEntity that gets all its operations from LordeTiaJpaBaseDao,
 * passing the entity class to its superclass constructor.
 */
package com.lordeTia.dao.audit;

import com.lordeTia.dao.LordeTiaJpaBaseDao;
import com.lordeTia.domain.audit.AuditEventLogEntity;

import org.springframework.stereotype.Repository;

@Repository
public class AuditEventLogJpaDao extends LordeTiaJpaBaseDao<AuditEventLogEntity> implements AuditEventLogDao {
    public AuditEventLogJpaDao() {
        super(AuditEventLogEntity.class);
    }
}
