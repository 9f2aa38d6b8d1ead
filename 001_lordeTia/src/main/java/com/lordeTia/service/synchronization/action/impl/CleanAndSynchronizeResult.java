/*
 * Summary of a bulk clean-and-synchronize, listing the IDs skipped for each reason. The
 * constructor turns null components into empty immutable collections, so readers never see null.
 * The Builder fills the groups one ID at a time.
 */
package com.lordeTia.service.synchronization.action.impl;

import com.lordeTia.domain.snow.Workflow;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public record CleanAndSynchronizeResult(
        List<Long> alreadyRunningSyncIds,
        List<Long> disabledSyncIds,
        Set<Workflow> workflowsIgnored,
        List<Long> workflowsIgnoredSyncIds
) {

    /**
     * Replaces any null argument with an empty List.of or Set.of; non-null arguments are stored as
     * given.
     */
    public CleanAndSynchronizeResult(List<Long> alreadyRunningSyncIds, List<Long> disabledSyncIds, Set<Workflow> workflowsIgnored, List<Long> workflowsIgnoredSyncIds) {
        this.alreadyRunningSyncIds = alreadyRunningSyncIds != null ? alreadyRunningSyncIds : List.of();
        this.disabledSyncIds = disabledSyncIds != null ? disabledSyncIds : List.of();
        this.workflowsIgnored = workflowsIgnored != null ? workflowsIgnored : Set.of();
        this.workflowsIgnoredSyncIds = workflowsIgnoredSyncIds != null ? workflowsIgnoredSyncIds : List.of();
    }

    /**
     * Gathers skipped IDs during the batch loop; the caller makes one add call per skipped ID.
     */
    public static class Builder {
        private final List<Long> alreadyRunningSyncIds = new ArrayList<>();
        private final List<Long> disabledSyncIds = new ArrayList<>();
        private final Set<Workflow> workflowsIgnored = new HashSet<>();
        private final List<Long> workflowsIgnoredSyncIds = new ArrayList<>();

        public void addAlreadyRunningSyncId(Long id) {
            alreadyRunningSyncIds.add(id);
        }

        public void addDisabledSyncId(Long id) {
            disabledSyncIds.add(id);
        }

        /**
         * The set keeps each workflow only once, while the list keeps every ID. For example, IDs 3
         * and 4 with the same disallowed workflow W give workflowsIgnored {W} and
         * workflowsIgnoredSyncIds [3, 4].
         */
        public void addIgnoredWorkflow(Workflow workflow, Long id) {
            workflowsIgnored.add(workflow);
            workflowsIgnoredSyncIds.add(id);
        }

        /**
         * The record receives the builder's own collections, not copies, so an add after build
         * would show in the built result.
         */
        public CleanAndSynchronizeResult build() {
            return new CleanAndSynchronizeResult(alreadyRunningSyncIds, disabledSyncIds, workflowsIgnored, workflowsIgnoredSyncIds);
        }
    }

}
