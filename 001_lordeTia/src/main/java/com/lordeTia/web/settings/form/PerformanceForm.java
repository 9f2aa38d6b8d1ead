/*
 * Holds cluster performance settings and derives most of them from the node count.
 * fillInBasedOnNodeCount writes syncCount, sessionsPerNodeCount, workerThreadsCount,
 * httpConnectionsCount, dpThreadsCount and each mirror database's pool size from nodeCount, so
 * nodeCount must be set before it is called. hasChanges compares two forms field by field, and
 * compares the MirrorDbPerformanceForm entries through their own equals. keysBatchSize and
 * recordsBatchSize are only stored and never derived.
 */
package com.lordeTia.web.settings.form;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.collections4.CollectionUtils;

public class PerformanceForm {
    private Integer nodeCount;
    private Integer sessionsPerNodeCount;
    private Integer syncCount;
    private Integer workerThreadsCount;
    private Integer httpConnectionsCount;
    private Integer keysBatchSize;
    private Integer recordsBatchSize;
    /**
     * Defaults to false rather than null, unlike the other boxed fields; getAdvancedSettings and
     * isAdvancedSettings return the same value.
     */
    private Boolean advancedSettings = false;
    private Integer dpThreadsCount;
    /**
     * Starts as an empty list; the setter can replace it with null, which fillInBasedOnNodeCount
     * tolerates through emptyIfNull.
     */
    private List<MirrorDbPerformanceForm> mirrorDbPerformanceForms = new ArrayList<>();

    public Integer getNodeCount() {
        return nodeCount;
    }

    public void setNodeCount(Integer nodeCount) {
        this.nodeCount = nodeCount;
    }

    public Integer getSessionsPerNodeCount() {
        return sessionsPerNodeCount;
    }

    public void setSessionsPerNodeCount(Integer sessionsPerNodeCount) {
        this.sessionsPerNodeCount = sessionsPerNodeCount;
    }

    public Integer getSyncCount() {
        return syncCount;
    }

    public void setSyncCount(Integer syncCount) {
        this.syncCount = syncCount;
    }

    public Integer getWorkerThreadsCount() {
        return workerThreadsCount;
    }

    public void setWorkerThreadsCount(Integer workerThreadsCount) {
        this.workerThreadsCount = workerThreadsCount;
    }

    public Integer getHttpConnectionsCount() {
        return httpConnectionsCount;
    }

    public void setHttpConnectionsCount(Integer httpConnectionsCount) {
        this.httpConnectionsCount = httpConnectionsCount;
    }

    public Integer getKeysBatchSize() {
        return keysBatchSize;
    }

    public void setKeysBatchSize(Integer keysBatchSize) {
        this.keysBatchSize = keysBatchSize;
    }

    public Integer getRecordsBatchSize() {
        return recordsBatchSize;
    }

    public void setRecordsBatchSize(Integer recordsBatchSize) {
        this.recordsBatchSize = recordsBatchSize;
    }

    public Boolean getAdvancedSettings() {
        return advancedSettings;
    }

    public Boolean isAdvancedSettings() {
        return advancedSettings;
    }

    public void setAdvancedSettings(Boolean advancedSettings) {
        this.advancedSettings = advancedSettings;
    }

    public Integer getDpThreadsCount() {
        return dpThreadsCount;
    }

    public void setDpThreadsCount(Integer dpThreadsCount) {
        this.dpThreadsCount = dpThreadsCount;
    }

    public List<MirrorDbPerformanceForm> getMirrorDbPerformanceForms() {
        return mirrorDbPerformanceForms;
    }

    public void setMirrorDbPerformanceForms(List<MirrorDbPerformanceForm> mirrorDbPerformanceForms) {
        this.mirrorDbPerformanceForms = mirrorDbPerformanceForms;
    }

    public void fillInBasedOnNodeCount() {
        // A single node gets 3 syncs; otherwise the sync count is twice the node count, so 4 nodes
        // give 8. nodeCount must be non-null, because a null value reaches nodeCount * 2 and
        // throws NullPointerException on unboxing.
        syncCount = nodeCount != null && nodeCount == 1 ? 3 : nodeCount * 2;
        // A single node gets 3 sessions per node; any other count gets 2.
        if (nodeCount != null && nodeCount == 1) {
            sessionsPerNodeCount = 3;
        } else {
            sessionsPerNodeCount = 2;
        }

        // The worker count is nodes times sessions: 1 node gives 1*3=3, and 4 nodes give 4*2=8.
        // The HTTP connection count and dpThreadsCount copy this value.
        workerThreadsCount = nodeCount * sessionsPerNodeCount;
        httpConnectionsCount = workerThreadsCount;

        dpThreadsCount = workerThreadsCount;

        // Each mirror database's maximum pool size is workers plus syncs, with a floor of 15. So 1
        // node gives 3+3=6, raised to 15; 4 nodes give 8+8=16; 8 nodes give 16+16=32.
        CollectionUtils.emptyIfNull(mirrorDbPerformanceForms)
            .forEach(mirrorDbPerformanceForm ->
                mirrorDbPerformanceForm.setDbConnectionMaxPoolSize(Math.max(15, workerThreadsCount + syncCount))
            );
    }

    /**
     * Returns true if this form contains different data than the form passed as an argument.
     *
     * @param otherPerformanceForm the form to compare with
     * @return true if this form contains different data
     */
    public boolean hasChanges(PerformanceForm otherPerformanceForm) {
        // Objects.equals treats two nulls as equal. The list comparison depends on order and on
        // MirrorDbPerformanceForm.equals, so reordered entries count as a change, and
        // advancedSettings takes no part.
        return !Objects.equals(nodeCount, otherPerformanceForm.nodeCount) ||
            !Objects.equals(syncCount, otherPerformanceForm.syncCount) ||
            !Objects.equals(sessionsPerNodeCount, otherPerformanceForm.sessionsPerNodeCount) ||
            !Objects.equals(workerThreadsCount, otherPerformanceForm.workerThreadsCount) ||
            !Objects.equals(httpConnectionsCount, otherPerformanceForm.httpConnectionsCount) ||
            !Objects.equals(keysBatchSize, otherPerformanceForm.keysBatchSize) ||
            !Objects.equals(recordsBatchSize, otherPerformanceForm.recordsBatchSize) ||
            !Objects.equals(dpThreadsCount, otherPerformanceForm.dpThreadsCount) ||
            !Objects.equals(mirrorDbPerformanceForms, otherPerformanceForm.mirrorDbPerformanceForms);
    }
}
