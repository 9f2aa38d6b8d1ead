/*
 * Holds three Integer sizes for one mirror database (batch, read batch and connection pool
 * maximum), tied to a MirrorDbEntity. The copy constructor and equals both use only the entity's
 * id, name and default flag. Two forms therefore count as equal when those three match and the
 * sizes are the same.
 */
package com.lordeTia.web.settings.form;

import com.lordeTia.domain.database.MirrorDbEntity;

import java.util.Objects;

public class MirrorDbPerformanceForm {
    private MirrorDbEntity mirrorDb;
    private Integer dbBatchSize;
    private Integer dbReadBatchSize;
    private Integer dbConnectionMaxPoolSize;

    public MirrorDbPerformanceForm() {
    }

    /**
     * Builds a new MirrorDbEntity holding only the id, name and default flag from the source, so
     * editing this copy's entity leaves the source's entity untouched. The source and its mirrorDb
     * must be non-null, or this throws NullPointerException. Sharing the Integer references is
     * harmless because Integer is immutable.
     */
    public MirrorDbPerformanceForm(MirrorDbPerformanceForm source) {
        MirrorDbEntity mirrorDb = new MirrorDbEntity();
        mirrorDb.setId(source.getMirrorDb().getId());
        mirrorDb.setName(source.getMirrorDb().getName());
        mirrorDb.setIsDefaultDatabase(source.getMirrorDb().getIsDefaultDatabase());
        this.mirrorDb = mirrorDb;
        this.dbBatchSize = source.dbBatchSize;
        this.dbReadBatchSize = source.dbReadBatchSize;
        this.dbConnectionMaxPoolSize = source.dbConnectionMaxPoolSize;
    }

    public MirrorDbEntity getMirrorDb() {
        return mirrorDb;
    }

    public void setMirrorDb(MirrorDbEntity mirrorDb) {
        this.mirrorDb = mirrorDb;
    }

    public Integer getDbBatchSize() {
        return dbBatchSize;
    }

    public void setDbBatchSize(Integer dbBatchSize) {
        this.dbBatchSize = dbBatchSize;
    }

    public Integer getDbReadBatchSize() {
        return dbReadBatchSize;
    }

    public void setDbReadBatchSize(Integer dbReadBatchSize) {
        this.dbReadBatchSize = dbReadBatchSize;
    }

    public Integer getDbConnectionMaxPoolSize() {
        return dbConnectionMaxPoolSize;
    }

    public void setDbConnectionMaxPoolSize(Integer dbConnectionMaxPoolSize) {
        this.dbConnectionMaxPoolSize = dbConnectionMaxPoolSize;
    }

    @Override
    public boolean equals(Object o) {
        if (this==o) {
            return true;
        }
        if (o==null || getClass()!=o.getClass()) {
            return false;
        }
        MirrorDbPerformanceForm that = (MirrorDbPerformanceForm) o;
        // Compares the entity by id, name and default flag rather than by the entity's own equals,
        // matching what the copy constructor keeps. A null mirrorDb on either side throws
        // NullPointerException.
        return Objects.equals(mirrorDb.getId(), that.mirrorDb.getId()) &&
            Objects.equals(mirrorDb.getName(), that.mirrorDb.getName()) &&
            Objects.equals(mirrorDb.getIsDefaultDatabase(), that.mirrorDb.getIsDefaultDatabase()) &&
            Objects.equals(dbBatchSize, that.dbBatchSize) &&
            Objects.equals(dbReadBatchSize, that.dbReadBatchSize) &&
            Objects.equals(dbConnectionMaxPoolSize, that.dbConnectionMaxPoolSize);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mirrorDb, dbBatchSize, dbReadBatchSize, dbConnectionMaxPoolSize);
    }
}
