/*
 * Holds the outcome of a bulk differential synchronization as five separate lists of entity ids,
 * one per category. Unlike the other result types in this package, it does not extend
 * AbstractBulkResult.
 */
package com.lordeTia.service.synchronization.action.impl;

import java.util.LinkedList;
import java.util.List;

public class DifferentialSynchronizationResult {

    /**
     * Each list starts as an empty LinkedList, so callers can add ids straight away without a null
     * check. A setter swaps in the caller's list object in place of the current one.
     */
    private List<Long> alreadyRunningSyncIds = new LinkedList<>();

    private List<Long> disabledSyncIds = new LinkedList<>();

    private List<Long> fullLoadViewIds = new LinkedList<>();

    private List<Long> backupIds = new LinkedList<>();

    private List<Long> cloudIds = new LinkedList<>();

    public List<Long> getAlreadyRunningSyncIds() {
        return alreadyRunningSyncIds;
    }

    /**
     * This replaces the list instead of copying it, so later changes the caller makes to the
     * passed list show up here.
     */
    public void setAlreadyRunningSyncIds(List<Long> alreadyRunningSyncIds) {
        this.alreadyRunningSyncIds = alreadyRunningSyncIds;
    }

    public List<Long> getDisabledSyncIds() {
        return disabledSyncIds;
    }

    public void setDisabledSyncIds(List<Long> disabledSyncIds) {
        this.disabledSyncIds = disabledSyncIds;
    }

    public List<Long> getFullLoadViewIds() {
        return fullLoadViewIds;
    }

    public void setFullLoadViewIds(List<Long> fullLoadViewIds) {
        this.fullLoadViewIds = fullLoadViewIds;
    }

    public List<Long> getBackupIds() {
        return backupIds;
    }

    public void setBackupIds(List<Long> backupIds) {
        this.backupIds = backupIds;
    }

    public List<Long> getCloudIds() {
        return cloudIds;
    }

    public void setCloudIds(List<Long> cloudIds) {
        this.cloudIds = cloudIds;
    }
}
