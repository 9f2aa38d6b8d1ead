/*
 * Mutable bean that gathers, for one synchronization, its ids, names, workflow, definition types,
 * object, tags, run times, status flags, last log id and reference field type. It has only the
 * default constructor, so every object field starts null and every boolean starts false until a
 * setter runs. Setters store the reference passed in, so a Date or Set given to them is shared
 * with the caller.
 */
package com.lordeTia.dto;

import com.lordeTia.domain.activity.ActivityLogStatus;
import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.domain.snow.SnowObjectEntity;
import com.lordeTia.domain.snow.Workflow;
import com.lordeTia.service.synchronization.task.ReferenceFieldType;

import java.util.Date;
import java.util.Set;

public class SynchronizationViewDto {

    /**
     * Read and written through getEntityId and setEntityId; there is no getId.
     */
    private Long id;

    /**
     * mirrorDbId and mirrorFsId are separate ids; either may stay null.
     */
    private Long mirrorDbId;

    private Long mirrorFsId;

    private String name;

    private String mirrorTableName;

    private Workflow workflow;

    /**
     * type and snowType have the same type but are separate fields with their own accessors;
     * setting one does not change the other.
     */
    private SnowEntityDefinitionType type;

    private SnowObjectEntity snowObject;

    private Set<TagDto> tags;

    /**
     * lastStart, lastEnd and nextStart are java.util.Date values, which are mutable, so changes
     * made through a returned Date show in this object.
     */
    private Date lastStart;

    private Date lastEnd;

    private Date nextStart;

    private boolean enabled;

    private ActivityLogStatus lastSyncStatus;

    /**
     * Kept as text, not as a numeric span.
     */
    private String duration;

    /**
     * manual, waiting and running are independent flags; nothing here keeps them consistent with
     * each other or with lastSyncStatus.
     */
    private boolean manual;

    private boolean waiting;

    private boolean running;

    /**
     * Only an id is kept here, not the log itself.
     */
    private Long lastLogId;

    /**
     * ReferenceFieldType comes from the synchronization task package, not from the domain packages
     * used by the other typed fields.
     */
    private ReferenceFieldType referenceFieldType;

    private SnowEntityDefinitionType snowType;

    public Long getEntityId() {
        return id;
    }

    public void setEntityId(Long id) {
        this.id = id;
    }

    public Long getMirrorDbId() {
        return mirrorDbId;
    }

    public void setMirrorDbId(Long mirrorDbId) {
        this.mirrorDbId = mirrorDbId;
    }

    public Long getMirrorFsId() {
        return mirrorFsId;
    }

    public void setMirrorFsId(Long mirrorFsId) {
        this.mirrorFsId = mirrorFsId;
    }

    public String getName() {
        return name;
    }

    public Workflow getWorkflow() {
        return workflow;
    }

    public void setWorkflow(Workflow workflow) {
        this.workflow = workflow;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMirrorTableName() {
        return mirrorTableName;
    }

    public void setMirrorTableName(String mirrorTableName) {
        this.mirrorTableName = mirrorTableName;
    }

    public SnowEntityDefinitionType getType() {
        return type;
    }

    public void setType(SnowEntityDefinitionType type) {
        this.type = type;
    }

    public SnowObjectEntity getSnowObject() {
        return snowObject;
    }

    public void setSnowObject(SnowObjectEntity snowObject) {
        this.snowObject = snowObject;
    }

    public Set<TagDto> getTags() {
        return tags;
    }

    public void setTags(Set<TagDto> tags) {
        this.tags = tags;
    }

    public Date getLastStart() {
        return lastStart;
    }

    public void setLastStart(Date lastStart) {
        this.lastStart = lastStart;
    }

    public Date getNextStart() {
        return nextStart;
    }

    public void setNextStart(Date nextStart) {
        this.nextStart = nextStart;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public ActivityLogStatus getLastSyncStatus() {
        return lastSyncStatus;
    }

    public void setLastSyncStatus(ActivityLogStatus lastSyncStatus) {
        this.lastSyncStatus = lastSyncStatus;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public boolean isManual() {
        return manual;
    }

    public void setManual(boolean manual) {
        this.manual = manual;
    }

    public boolean isWaiting() {
        return waiting;
    }

    public void setWaiting(boolean waiting) {
        this.waiting = waiting;
    }

    public boolean isRunning() {
        return running;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    public Long getLastLogId() {
        return lastLogId;
    }

    public void setLastLogId(Long lastLogId) {
        this.lastLogId = lastLogId;
    }

    public Date getLastEnd() {
        return lastEnd;
    }

    public void setLastEnd(Date lastEnd) {
        this.lastEnd = lastEnd;
    }

    public ReferenceFieldType getReferenceFieldType() {
        return referenceFieldType;
    }

    public void setReferenceFieldType(ReferenceFieldType referenceFieldType) {
        this.referenceFieldType = referenceFieldType;
    }

    public SnowEntityDefinitionType getSnowType() {
        return snowType;
    }

    public void setSnowType(SnowEntityDefinitionType snowType) {
        this.snowType = snowType;
    }
}
