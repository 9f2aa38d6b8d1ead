/*
 * Context for DeleteAction carrying three flags. The first decides whether the mirror table and
 * activity logs go too. The second marks a bulk call, which moves the cleaning trigger to the
 * batch. The third makes missing IDs be skipped instead of raising an exception.
 */
package com.lordeTia.service.synchronization.action.impl;

import com.lordeTia.service.synchronization.action.SynchronizationActionContext;

public class DeleteSynchronizationActionContext extends SynchronizationActionContext<Void> {

    private final boolean deleteAllRelatedData;
    private final boolean isBulkDelete;
    private final boolean ignoreMissing;

    public DeleteSynchronizationActionContext(boolean deleteAllRelatedData, boolean isBulkDelete, boolean ignoreMissing) {
        super(DeleteAction.class);
        this.deleteAllRelatedData = deleteAllRelatedData;
        this.isBulkDelete = isBulkDelete;
        this.ignoreMissing = ignoreMissing;
    }

    public boolean isDeleteAllRelatedData() {
        return deleteAllRelatedData;
    }

    public boolean isBulkDelete() {
        return isBulkDelete;
    }

    public boolean ignoreMissing() {
        return ignoreMissing;
    }

}
