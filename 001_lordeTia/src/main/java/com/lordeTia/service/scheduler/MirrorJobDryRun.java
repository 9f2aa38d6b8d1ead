/*
 * Carries a dry-run flag plus the objects a dry run writes its results through. Only the flag is
 * part of the JSON form: it is written under the short name "a", and "active" is also accepted on
 * read. It is serialized through the custom boolean serializer and deserializer. The writer,
 * temporary files and result file are @JsonIgnore runtime state, set and read through the plain
 * accessors.
 */
package com.lordeTia.service.scheduler;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.lordeTia.service.mirror.replication.impl.diff.dry_run.DryRunResultFile;
import com.lordeTia.service.mirror.replication.impl.diff.dry_run.DryRunResultTmpFiles;
import com.lordeTia.service.mirror.replication.impl.diff.dry_run.DryRunResultWriter;
import com.lordeTia.util.jackson.BooleanDeserializer;
import com.lordeTia.util.jackson.BooleanSerializer;

import tools.jackson.databind.annotation.JsonDeserialize;
import tools.jackson.databind.annotation.JsonSerialize;

public class MirrorJobDryRun {

    @JsonSerialize(using = BooleanSerializer.class)
    @JsonDeserialize(using = BooleanDeserializer.class)
    @JsonProperty("a")
    @JsonAlias("active")
    private boolean active = false;

    /**
     * Excluded from JSON. After deserialization this and the next two fields stay null until a
     * caller sets them.
     */
    @JsonIgnore
    private DryRunResultWriter writer;

    @JsonIgnore
    private DryRunResultTmpFiles dryRunResultTmpFiles;

    @JsonIgnore
    private DryRunResultFile resultFile;

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setWriter(DryRunResultWriter writer) {
        this.writer = writer;
    }

    public DryRunResultWriter getWriter() {
        return writer;
    }

    public DryRunResultTmpFiles getDryRunResultTmpFiles() {
        return dryRunResultTmpFiles;
    }

    public void setDryRunResultTmpFiles(DryRunResultTmpFiles dryRunResultTmpFiles) {
        this.dryRunResultTmpFiles = dryRunResultTmpFiles;
    }

    public DryRunResultFile getResultFile() {
        return resultFile;
    }

    public void setResultFile(DryRunResultFile resultFile) {
        this.resultFile = resultFile;
    }
}
