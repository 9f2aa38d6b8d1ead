/*
 * Extends SynchronizationsFilterForm with a bulk-action request: the ids of the selected entities,
 * two bulk action fields and an allRecords flag. getSynchronizationStatuses offers every
 * SynchronizationStatus constant, independent of the form's state.
 */
package com.lordeTia.web.synchronization.form;

import com.lordeTia.web.synchronization.filter.SynchronizationStatus;

import java.util.List;

public class ListSynchronizationsForm extends SynchronizationsFilterForm {

    private List<Long> entityId;
    private BulkActionEnum bulkAction;
    private BulkActionEnum bulkAction2;
    /**
     * Boxed so that it stays null until a value is set.
     */
    private Boolean allRecords;

    public List<Long> getEntityId() {
        return entityId;
    }

    public void setEntityId(List<Long> entityId) {
        this.entityId = entityId;
    }

    public BulkActionEnum getBulkAction() {
        return bulkAction;
    }

    public void setBulkAction(BulkActionEnum bulkAction) {
        this.bulkAction = bulkAction;
    }

    public BulkActionEnum getBulkAction2() {
        return bulkAction2;
    }

    public void setBulkAction2(BulkActionEnum bulkAction2) {
        this.bulkAction2 = bulkAction2;
    }

    public Boolean getAllRecords() {
        return allRecords;
    }

    public void setAllRecords(Boolean allRecords) {
        this.allRecords = allRecords;
    }

    /**
     * values() returns a fresh array on each call, so callers may change it without affecting the
     * enum.
     */
    public SynchronizationStatus[] getSynchronizationStatuses(){
        return SynchronizationStatus.values();
    }
}
