package com.lordeTia.service.mirror.resume;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

// Note: This represents the state of 1 source and target,
// each source and target has multiple split contexts
public class SingleReplicationResumeState {

    /**
     * The map itself is not serialized. JSON goes through the "c" list and setSplitContexts, which
     * rebuild the keys from each context's range.
     */
    @JsonIgnore
    private final ResumeSplitCtxs splitContexts = new ResumeSplitCtxs();

    @JsonProperty("c")
    @JsonAlias("splitContexts")
    public List<ResumeSplitCtx> getSplitContexts() {
        return splitContexts.getSplitContexts();
    }

    @JsonIgnore
    public ResumeSplitCtxs getResumeSplitContexts() {
        return splitContexts;
    }

    public void setSplitContexts(List<ResumeSplitCtx> splitContexts) {
        this.splitContexts.setSplitContexts(splitContexts);
    }

}
