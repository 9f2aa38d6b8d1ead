package com.lordeTia.dto.snc.rotation;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;

/**
 * A sys_table_rotation_schedule row: one shard table of a rotation group and the period it holds.
 * Filled by RotationSchedulesUnmarshaller ("name" carries the rotation group's sys_id).
 */
public class RotationSchedule {

    private String sysId;
    private String rotationGroupSysId;
    private String tableName;
    private Date createdOn;
    private Date updatedOn;
    private Date validFrom;
    private Date validTo;
    private Boolean offline;

    public String getSysId() {
        return sysId;
    }

    public void setSysId(String sysId) {
        this.sysId = sysId;
    }

    public String getRotationGroupSysId() {
        return rotationGroupSysId;
    }

    public void setRotationGroupSysId(String rotationGroupSysId) {
        this.rotationGroupSysId = rotationGroupSysId;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public Date getCreatedOn() {
        return createdOn;
    }

    public void setCreatedOn(Date createdOn) {
        this.createdOn = createdOn;
    }

    public Date getUpdatedOn() {
        return updatedOn;
    }

    public void setUpdatedOn(Date updatedOn) {
        this.updatedOn = updatedOn;
    }

    public Date getValidFrom() {
        return validFrom;
    }

    public void setValidFrom(Date validFrom) {
        this.validFrom = validFrom;
    }

    public Date getValidTo() {
        return validTo;
    }

    public void setValidTo(Date validTo) {
        this.validTo = validTo;
    }

    public Boolean getOffline() {
        return offline;
    }

    public void setOffline(Boolean offline) {
        this.offline = offline;
    }

    /**
     * The shard number is the last four characters of the table name ("task0007" gives "0007"), as
     * for TableRotationScheduleEntity.
     */
    public String getShardNumber() {
        return StringUtils.right(tableName, 4);
    }
}
