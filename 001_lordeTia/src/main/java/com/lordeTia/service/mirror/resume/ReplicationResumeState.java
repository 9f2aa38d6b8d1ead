/*
 * Holds the resumable progress of a replication as a map from each source-and-target id to its
 * per-pair state, plus a finished flag. Both are serialized under one-letter JSON names, and the
 * long names are accepted as aliases when reading. The TreeMap keeps the pairs in sorted key
 * order, so the written JSON has a stable order.
 */
package com.lordeTia.service.mirror.resume;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.lordeTia.service.mirror.SourceAndTarget;
import com.lordeTia.util.jackson.BooleanDeserializer;
import com.lordeTia.util.jackson.BooleanSerializer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import tools.jackson.databind.annotation.JsonDeserialize;
import tools.jackson.databind.annotation.JsonSerialize;

public class ReplicationResumeState {

    /**
     * Entries are created lazily by getUpsertReplicationResumeState, so calling that getter makes
     * a pair count as present for hasUpsertReplicationResumeState.
     */
    @JsonProperty("u")
    @JsonAlias("upsertReplicationResumeState")
    private final Map<SourceAndTarget.Id, SingleReplicationResumeState> upsertReplicationResumeState
        = new TreeMap<>(); // Deterministic order is nice to have

    /**
     * NON_DEFAULT leaves the flag out while it is false, so only a finished state writes "f".
     */
    @JsonSerialize(using = BooleanSerializer.class)
    @JsonDeserialize(using = BooleanDeserializer.class)
    @JsonProperty("f")
    @JsonAlias("finished")
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    private boolean finished = false;

    public SingleReplicationResumeState getUpsertReplicationResumeState(SourceAndTarget.Id sourceAndTargetId) {
        this.upsertReplicationResumeState.putIfAbsent(sourceAndTargetId, new SingleReplicationResumeState());
        return this.upsertReplicationResumeState.get(sourceAndTargetId);
    }

    public boolean hasUpsertReplicationResumeState(SourceAndTarget.Id sourceAndTargetId) {
        return this.upsertReplicationResumeState.containsKey(sourceAndTargetId);
    }

    @JsonIgnore
    public List<SourceAndTarget.Id> getSourceAndTargetIds() {
        // Returns a new sorted copy of the keys, so changing the list does not affect the map.
        return new ArrayList<>(new TreeSet<>(upsertReplicationResumeState.keySet()));
    }

    @JsonIgnore
    public boolean isStateCaptured() {
        // True as soon as any pair holds at least one split context; an empty map, or pairs
        // without contexts, give false.
        long capturedCtxCount = this.upsertReplicationResumeState.values().stream()
            .filter(it -> it.getResumeSplitContexts().isStateCaptured()).count();
        return capturedCtxCount > 0;
    }

    public boolean isFinished() {
        return finished;
    }

    public void markFinished() {
        this.finished = true;
    }
}
