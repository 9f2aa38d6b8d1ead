/*
 * Mutable holder for the settings shared by a bulk creation of synchronizations, covering delete
 * and reference handling, backup format, retention, mirror ids, tags and rotation. Beyond plain
 * accessors it has one rule, fillInHiddenFields, which derives deleteType from synchronizationType
 * and so must run after synchronizationType is set. Its toString lists every field.
 */
package com.lordeTia.web.synchronization.form;

import com.lordeTia.domain.snow.BackupFormat;
import com.lordeTia.domain.snow.ViewSynchronizationType;
import com.lordeTia.domain.synchronization.AutoSchemaUpdate;
import com.lordeTia.domain.synchronization.Rotation;
import com.lordeTia.domain.synchronization.TagEntity;
import com.lordeTia.service.mirror.tasks.deletingStrategies.DeleteType;
import com.lordeTia.service.synchronization.task.ReferenceFieldType;
import com.lordeTia.web.synchronization.CreateBulkDupliceResolutionType;
import com.lordeTia.ws.requests.SncEncodedQuery;

import java.util.Set;

/**
 * Synchronization settings of synchronization
 *
 */
public class BulkSynchronizationSettingsForm {

    /**
     * Overwritten by fillInHiddenFields when synchronizationType is FULL.
     */
    private DeleteType deleteType;

    /**
     * A primitive boolean, so it defaults to false and can never be null, unlike the other fields,
     * which stay null until set.
     */
    private boolean includeInheritedColumns;

    private AutoSchemaUpdate autoSchemaUpdate;

    private ReferenceFieldType referenceFieldType;

    private CreateBulkDupliceResolutionType duplicationResolutionType;

    /**
     * The encoded query object is stored as given, and toString prints it through its own
     * toString.
     */
    private SncEncodedQuery sncEncodedQuery;

    private ViewSynchronizationType synchronizationType;

    private String localDir;

    /**
     * A nullable Integer with no range check here, so zero or a negative count is stored as given.
     */
    private Integer retentionPeriod;

    private BackupFormat format;

    /**
     * The same pair of nullable mirror ids as in BulkCreateForm, held separately here.
     */
    private Long mirrorDbId;

    private Long mirrorFsId;

    /**
     * The setter stores the set reference as passed, without copying, so later changes to the
     * caller's set show through getTags.
     */
    private Set<TagEntity> tags;

    private Rotation rotation;

    public DeleteType getDeleteType() {
        return deleteType;
    }

    public void setDeleteType(DeleteType deleteType) {
        this.deleteType = deleteType;
    }

    public boolean isIncludeInheritedColumns() {
        return includeInheritedColumns;
    }

    public void setIncludeInheritedColumns(boolean includeInheritedColumns) {
        this.includeInheritedColumns = includeInheritedColumns;
    }

    public AutoSchemaUpdate getAutoSchemaUpdate() {
        return autoSchemaUpdate;
    }

    public void setAutoSchemaUpdate(AutoSchemaUpdate autoSchemaUpdate) {
        this.autoSchemaUpdate = autoSchemaUpdate;
    }

    public CreateBulkDupliceResolutionType getDuplicationResolutionType() {
        return duplicationResolutionType;
    }

    public void setDuplicationResolutionType(CreateBulkDupliceResolutionType duplicationResolutionType) {
        this.duplicationResolutionType = duplicationResolutionType;
    }

    public SncEncodedQuery getSncEncodedQuery() {
        return sncEncodedQuery;
    }

    public void setSncEncodedQuery(SncEncodedQuery sncEncodedQuery) {
        this.sncEncodedQuery = sncEncodedQuery;
    }

    public ViewSynchronizationType getSynchronizationType() {
        return synchronizationType;
    }

    public void setSynchronizationType(ViewSynchronizationType synchronizationType) {
        this.synchronizationType = synchronizationType;
    }

    public String getLocalDir() {
        return localDir;
    }

    public void setLocalDir(String localDir) {
        this.localDir = localDir;
    }

    public ReferenceFieldType getReferenceFieldType() {
        return referenceFieldType;
    }

    public void setReferenceFieldType(ReferenceFieldType referenceFieldType) {
        this.referenceFieldType = referenceFieldType;
    }

    public Integer getRetentionPeriod() {
        return retentionPeriod;
    }

    public void setRetentionPeriod(Integer retentionPeriod) {
        this.retentionPeriod = retentionPeriod;
    }

    public BackupFormat getFormat() {
        return format;
    }

    public void setFormat(BackupFormat format) {
        this.format = format;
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

    public Set<TagEntity> getTags() {
        return tags;
    }

    public void setTags(Set<TagEntity> tags) {
        this.tags = tags;
    }

    public Rotation getRotation() {
        return rotation;
    }

    public void setRotation(Rotation rotation) {
        this.rotation = rotation;
    }

    /**
     * For a FULL synchronization, deleteType is forced to TRUNCATE, overwriting whatever was
     * submitted; for any other type, including null, deleteType is left untouched. Calling this
     * before synchronizationType is set has no effect, and calling it again gives the same result.
     */
    public void fillInHiddenFields() {
        if(ViewSynchronizationType.FULL == synchronizationType) {
            this.deleteType = DeleteType.TRUNCATE;
        }
    }

    /**
     * Prints every field. Only localDir is wrapped in quotes, so an empty value shows as
     * localDir='' and a null one as localDir='null'. The tags entry relies on the set's own
     * toString of each TagEntity.
     */
    @Override
    public String toString() {
        return "BulkSynchronizationSettingsForm{" +
                "deleteType=" + deleteType +
                ", includeInheritedColumns=" + includeInheritedColumns +
                ", autoSchemaUpdate=" + autoSchemaUpdate +
                ", referenceFieldType=" + referenceFieldType +
                ", duplicationResolutionType=" + duplicationResolutionType +
                ", sncEncodedQuery=" + sncEncodedQuery +
                ", synchronizationType=" + synchronizationType +
                ", localDir='" + localDir + '\'' +
                ", retentionPeriod=" + retentionPeriod +
                ", format=" + format +
                ", mirrorDbId=" + mirrorDbId +
                ", mirrorFsId=" + mirrorFsId +
                ", tags=" + tags +
                ", rotation=" + rotation +
                '}';
    }
}
