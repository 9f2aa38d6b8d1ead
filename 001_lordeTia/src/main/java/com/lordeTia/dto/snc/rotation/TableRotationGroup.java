/*
 * One table rotation group read from JSON, with custom deserializers for duration, type and
 * timestamps. TableRotationGroups.setRotationSchedules replaces its schedule list with the
 * schedules that point at this group's sys_id. getShardedSchedules then keeps only the schedules
 * whose table differs from the group's own table name.
 */
package com.lordeTia.dto.snc.rotation;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.lordeTia.dto.snc.SysIdAware;
import com.lordeTia.ws.impl.rest.json.deserializers.DateTimeJsonDeserializer;
import com.lordeTia.ws.impl.rest.json.deserializers.rotation.RotationDurationJsonDeserializer;
import com.lordeTia.ws.impl.rest.json.deserializers.rotation.RotationTypeJsonDeserializer;

import java.util.Date;
import java.util.Objects;

import tools.jackson.databind.annotation.JsonDeserialize;

public class TableRotationGroup implements SysIdAware {

	@JsonProperty("sys_id")
	private String sysId;

	@JsonProperty("name")
	private String tableName;

	@JsonProperty("duration")
	@JsonDeserialize(using = RotationDurationJsonDeserializer.class)
	private Long durationInSeconds;

	@JsonProperty("type")
	@JsonDeserialize(using = RotationTypeJsonDeserializer.class)
	private RotationType rotationType;

	/**
	 * Has no JSON annotation, so Jackson binds it through its setter under the property name
	 * "rotations".
	 */
	private Integer rotations;

	/**
	 * Starts empty rather than null, so getShardedSchedules can iterate for a group that never
	 * received schedules; the setter can still store null.
	 */
	private RotationSchedules rotationSchedules = new RotationSchedules(0);

	@JsonProperty("sys_created_on")
	@JsonDeserialize(using = DateTimeJsonDeserializer.class)
	private Date createdOn;

	@JsonProperty("sys_updated_on")
	@JsonDeserialize(using = DateTimeJsonDeserializer.class)
	private Date updatedOn;

	@Override
	public String getSysId() {
		return sysId;
	}

	public void setSysId(String sysId) {
		this.sysId = sysId;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public Long getDurationInSeconds() {
		return durationInSeconds;
	}

	public void setDurationInSeconds(Long durationInSeconds) {
		this.durationInSeconds = durationInSeconds;
	}

	public RotationType getRotationType() {
		return rotationType;
	}

	public void setRotationType(RotationType rotationType) {
		this.rotationType = rotationType;
	}

	public Integer getRotations() {
		return rotations;
	}

	public void setRotations(Integer rotations) {
		this.rotations = rotations;
	}

	public RotationSchedules getRotationSchedules() {
		return rotationSchedules;
	}

	public void setRotationSchedules(RotationSchedules rotationSchedules) {
		this.rotationSchedules = rotationSchedules;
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

	public RotationSchedules getShardedSchedules() {
		// The capacity assumes one schedule belongs to the base table. Math.max keeps it at 0 for
		// an empty list, since ArrayList rejects a negative capacity. E.g. schedules for the base
		// table and two shards give a result of 2.
		RotationSchedules result = new RotationSchedules(Math.max(rotationSchedules.size() - 1, 0));
		for (RotationSchedule rotationSchedule : rotationSchedules) {
			if (!Objects.equals(tableName, rotationSchedule.getTableName())) {
				result.add(rotationSchedule);
			}
		}
		return result;
	}

	@Override
	public String toString() {
		// Only sysId and tableName are shown, so the schedules never appear in the output.
		return "TableRotationGroup{" +
				"sysId='" + sysId + '\'' +
				", tableName='" + tableName + '\'' +
				'}';
	}
}
