/*
 * Input bean carrying the performance settings to validate: counts for nodes, sessions, syncs,
 * threads and HTTP connections, key and record batch sizes, and a list of mirror database
 * settings. The values are plain mutable fields with no checks, so any may be null.
 */
package com.lordeTia.service.synchronization.validation.performance;

import com.lordeTia.service.synchronization.validation.chain.tester.TesterInput;

import java.util.List;

/**
 * Contains necessary information of what should be tested by {@link PerformanceSettingsTester}
 */
public class PerformanceInfo implements TesterInput {
    /**
     * All numeric settings are boxed Integers and stay null until set.
     */
    private Integer nodeCount;
    private Integer sessionsPerNodeCount;
    private Integer syncCount;
    private Integer workerThreadsCount;
    private Integer httpConnectionsCount;
    private Integer keysBatchSize;
    private Integer recordsBatchSize;
    /**
     * Kept as a String, unlike the other counts; the setter does no parsing.
     */
    private String dpThreadsCount;
    /**
     * Null until set; the setter stores the given list and the getter returns it, both without
     * copying.
     */
    private List<MirrorDbPerformanceInfo> mirrorDbPerformanceInfoList;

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

    public String getDpThreadsCount() {
        return dpThreadsCount;
    }

    public void setDpThreadsCount(String dpThreadsCount) {
        this.dpThreadsCount = dpThreadsCount;
    }

    public List<MirrorDbPerformanceInfo> getMirrorDbPerformanceInfoList() {
        return mirrorDbPerformanceInfoList;
    }

    public void setMirrorDbPerformanceInfoList(List<MirrorDbPerformanceInfo> mirrorDbPerformanceInfoList) {
        this.mirrorDbPerformanceInfoList = mirrorDbPerformanceInfoList;
    }
}
