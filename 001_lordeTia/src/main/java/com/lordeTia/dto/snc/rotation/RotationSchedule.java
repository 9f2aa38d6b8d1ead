/*
 * Carries one rotation schedule row as a mutable bean. Jackson fills it by JSON name through the
 * listed deserializers, and other code can fill it through the setters. getShardNumber derives the
 * shard suffix from the table name. No field is checked or defaulted, so any of them may be null.
 */
package com.lordeTia.dto.snc.rotation;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.lordeTia.dto.snc.SysIdAware;
import com.lordeTia.ws.impl.rest.json.deserializers.BooleanJsonDeserializer;
import com.lordeTia.ws.impl.rest.json.deserializers.DateTimeJsonDeserializer;
import com.lordeTia.ws.impl.rest.json.deserializers.ValueFromDetailsJsonDeserializer;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;

import tools.jackson.databind.annotation.JsonDeserialize;

/**
 * A sys_table_rotation_schedule row: one shard table of a rotation group and the period it holds.
 * Filled by RotationSchedulesUnmarshaller or from the REST API's JSON ("name" carries the rotation group's
 * sys_id).
 */
public class RotationSchedule implements SysIdAware {

    /**
     * Identity of this schedule row, as opposed to rotationGroupSysId, which points at the group
     * the row belongs to.
     */
    @JsonProperty("sys_id")
    private String sysId;
    @JsonProperty("name")
    @JsonDeserialize(using = ValueFromDetailsJsonDeserializer.class)
    private String rotationGroupSysId;
    @JsonProperty("table_name")
    private String tableName;
    @JsonProperty("sys_created_on")
    @JsonDeserialize(using = DateTimeJsonDeserializer.class)
    private Date createdOn;
    @JsonProperty("sys_updated_on")
    @JsonDeserialize(using = DateTimeJsonDeserializer.class)
    private Date updatedOn;
    /**
     * validFrom and validTo bound the period whose records this shard table holds, unlike
     * createdOn and updatedOn, which only track the row itself.
     */
    @JsonProperty("valid_from")
    @JsonDeserialize(using = DateTimeJsonDeserializer.class)
    private Date validFrom;
    @JsonProperty("valid_to")
    @JsonDeserialize(using = DateTimeJsonDeserializer.class)
    private Date validTo;
    @JsonDeserialize(using = BooleanJsonDeserializer.class)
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
        // StringUtils.right returns null for a null table name and the whole name when it is
        // shorter than four characters, e.g. "abc" gives "abc".
        return StringUtils.right(tableName, 4);
    }
}
