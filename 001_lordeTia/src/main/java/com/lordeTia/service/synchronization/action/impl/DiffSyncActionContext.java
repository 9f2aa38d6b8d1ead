/*
 * Context for DiffSyncAction. It keeps the dry-run and check-updated flags read from
 * DiffSyncConfig at construction, while the superclass takes its settings from the same config.
 * differentialSynchronization passes both flags on to the scheduler config.
 */
package com.lordeTia.service.synchronization.action.impl;

import com.lordeTia.service.synchronization.action.SynchronizationActionContext;
import com.lordeTia.service.synchronization.action.SynchronizationActionService;

public class DiffSyncActionContext extends SynchronizationActionContext<DifferentialSynchronizationResult> {

    private final Boolean dryRun;
    private final Boolean checkUpdated;

    public DiffSyncActionContext(SynchronizationActionService.DiffSyncConfig config) {
        super(DiffSyncAction.class, config);
        this.dryRun = config.isDryRun();
        this.checkUpdated = config.isCheckUpdated();
    }

    public Boolean isDryRun() {
        return dryRun;
    }

    public Boolean isCheckUpdated() {
        return checkUpdated;
    }

}
