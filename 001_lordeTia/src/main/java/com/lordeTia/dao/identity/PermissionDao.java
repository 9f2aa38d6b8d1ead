package com.lordeTia.dao.identity;

import com.lordeTia.dao.LordeTiaBaseDao;
import com.lordeTia.domain.identity.PermissionEntity;

/**
 * Declares no methods of its own; all data access comes from LordeTiaBaseDao.
 */
public interface PermissionDao extends LordeTiaBaseDao<PermissionEntity> {

}
