package com.lordeTia.dao.view;

import com.lordeTia.dao.LordeTiaBaseDao;
import com.lordeTia.domain.synchronization.SynchronizationViewEntity;
import com.lordeTia.service.strategy.GenericStrategy;

/**
 * Declares no methods of its own. An implementation can be injected both as the view DAO and as a
 * GenericStrategy.
 */
public interface SynchronizationViewStrategy extends LordeTiaBaseDao<SynchronizationViewEntity>, GenericStrategy {
	// nothing there, only merge of synchronization view interfaces
}
