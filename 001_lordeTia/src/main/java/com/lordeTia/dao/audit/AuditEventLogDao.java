package com.lordeTia.dao.audit;

import com.lordeTia.dao.LordeTiaBaseDao;
import com.lordeTia.domain.audit.AuditEventLogEntity;

/**
 * Data access contract for AuditEventLogEntity; every operation comes from LordeTiaBaseDao.
 */
public interface AuditEventLogDao extends LordeTiaBaseDao<AuditEventLogEntity> {
}
