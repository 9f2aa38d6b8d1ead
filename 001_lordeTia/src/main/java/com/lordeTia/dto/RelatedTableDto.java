/*
 * Mutable holder for a column name and a reference, with an optional sysId and syncId; equality
 * and hash code cover all four fields.
 */
package com.lordeTia.dto;

import java.util.Objects;

public class RelatedTableDto {

    private String columnName;
    private String reference;
    private String sysId;
    private Long syncId;

    /**
     * Leaves sysId and syncId null until their setters are called.
     */
    public RelatedTableDto(String columnName, String reference) {
        this.columnName = columnName;
        this.reference = reference;
    }

    /**
     * Copies all four fields, so the copy equals the source until either one is changed.
     */
    public RelatedTableDto(RelatedTableDto relatedTableDto) {
        this.columnName = relatedTableDto.columnName;
        this.reference = relatedTableDto.reference;
        this.sysId = relatedTableDto.sysId;
        this.syncId = relatedTableDto.syncId;
    }

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public String getSysId() {
        return sysId;
    }

    public void setSysId(String sysId) {
        this.sysId = sysId;
    }

    public Long getSyncId() {
        return syncId;
    }

    public void setSyncId(Long syncId) {
        this.syncId = syncId;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        // instanceof lets subclass instances compare equal when their four fields match.
        if (! (object instanceof RelatedTableDto)) return false;
        RelatedTableDto that = (RelatedTableDto) object;
        return Objects.equals(columnName, that.columnName) &&
               Objects.equals(reference, that.reference) &&
               Objects.equals(sysId, that.sysId) &&
               Objects.equals(syncId, that.syncId);
    }

    @Override
    public int hashCode() {
        // The hash follows every field, so changing one after the object is put in a hash-based
        // set or map leaves it under its old hash.
        return Objects.hash(columnName, reference, sysId, syncId);
    }
}
