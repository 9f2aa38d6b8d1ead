/*
 * Strategy that gives the SysColumnsList for a synchronization. Implementations choose inputs
 * through supports.
 */
package com.lordeTia.service.mirror;

import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.service.strategy.GenericStrategy;

public interface SysColumnsProvider extends GenericStrategy {

    SysColumnsList getSysColumns(SynchronizationEntity sync);
}
