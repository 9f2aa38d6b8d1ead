/*
 * Adds a single existence check, keyed by a log id, to the base DAO for synchronization view
 * entities.
 */
package com.lordeTia.dao.view;

import com.lordeTia.dao.LordeTiaBaseDao;
import com.lordeTia.domain.synchronization.SynchronizationViewEntity;

public interface SynchronizationViewDao extends LordeTiaBaseDao<SynchronizationViewEntity> {

	boolean isRunningByLogId(Long logId);
}
