/*
 * Records the resume point for one key range of a split: the range itself and the last system ids
 * handled successfully within it. Both are written to JSON under short names, with the range going
 * through the custom Range serializer and deserializer. The diff-sync upsert buffer is kept in
 * memory only, so it is null after a restore.
 */
package com.lordeTia.service.mirror.resume;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.Range;
import com.lordeTia.service.mirror.replication.impl.diff.UpsertBuffer;
import com.lordeTia.service.mirror.tasks.LastSysIds;
import com.lordeTia.util.jackson.RangeDeserializer;
import com.lordeTia.util.jackson.RangeSerializer;

import tools.jackson.databind.annotation.JsonDeserialize;
import tools.jackson.databind.annotation.JsonSerialize;

/**
 * Fields are detected directly, which lets Jackson fill range even though it has no setter.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class ResumeSplitCtx {

    @JsonSerialize(using = RangeSerializer.class)
    @JsonDeserialize(using = RangeDeserializer.class)
    @JsonProperty("r")
    @JsonAlias("range")
    private Range<String> range;

    @JsonProperty("s")
    @JsonAlias("lastSuccessfulSysIds")
    private LastSysIds lastSuccessfulSysIds;

    @JsonIgnore
    private UpsertBuffer diffSyncUpsertBuffer;

    /**
     * Used by Jackson; the fields are then filled from the "r" and "s" properties.
     */
    @JsonCreator
    public ResumeSplitCtx() {
    }

    /**
     * Leaves lastSuccessfulSysIds null, meaning nothing has been recorded as done for this range
     * yet.
     */
    public ResumeSplitCtx(Range<String> range) {
        this(range, null);
    }

    public ResumeSplitCtx(Range<String> range, LastSysIds lastSuccessfulSysIds) {
        this.range = range;
        this.lastSuccessfulSysIds = lastSuccessfulSysIds;
    }

    public Range<String> getRange() {
        return range;
    }

    public LastSysIds getLastSuccessfulSysIds() {
        return lastSuccessfulSysIds;
    }

    public void setLastSuccessfulSysIds(LastSysIds lastSuccessfulSysIds) {
        this.lastSuccessfulSysIds = lastSuccessfulSysIds;
    }

    public void setDiffSyncUpsertBuffer(UpsertBuffer diffSyncUpsertBuffer) {
        this.diffSyncUpsertBuffer = diffSyncUpsertBuffer;
    }

    public UpsertBuffer getDiffSyncUpsertBuffer() {
        return diffSyncUpsertBuffer;
    }
}
