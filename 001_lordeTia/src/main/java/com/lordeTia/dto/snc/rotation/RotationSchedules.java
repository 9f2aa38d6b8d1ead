package com.lordeTia.dto.snc.rotation;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

@JsonTypeName("result")
@JsonTypeInfo(include = JsonTypeInfo.As.WRAPPER_OBJECT, use = JsonTypeInfo.Id.NAME)
public class RotationSchedules extends ArrayList<RotationSchedule> {

	public RotationSchedules() {
		super(0);
	}

	public RotationSchedules(int initialCapacity) {
		super(initialCapacity);
	}

	public RotationSchedules(Collection<? extends RotationSchedule> c) {
		super(c);
	}

	/**
	 * Keeps schedules that contain the date, bounds inclusive, or end after it, so in effect those
	 * with validTo on or after the date. With date 10: [5,10] and [11,20] are kept, [1,9] is
	 * dropped. The date and both bounds must be non-null.
	 */
	public RotationSchedules findEqualOrAfterDate(Date date) {
		RotationSchedules rotationSchedules = new RotationSchedules();
		for (RotationSchedule rotationSchedule : this) {
			boolean isDirectlyInShard = !date.before(rotationSchedule.getValidFrom()) && !date.after(rotationSchedule.getValidTo());
			boolean shardIsInFuture = rotationSchedule.getValidTo().after(date);
			if (isDirectlyInShard || shardIsInFuture) {
				rotationSchedules.add(rotationSchedule);
			}
		}
		return rotationSchedules;
	}

	/**
	 * @return a new list containing all schedules with offline = false
	 */
	public RotationSchedules getOnlineSchedules() {
		RotationSchedules onlineSchedules = new RotationSchedules(size());
		for (RotationSchedule rotationSchedule : this) {
			// A null offline flag counts as not online.
			if (rotationSchedule.getOffline() != null && !rotationSchedule.getOffline()) {
				onlineSchedules.add(rotationSchedule);
			}
		}
		return onlineSchedules;
	}

	/**
	 * @return all non null sys ids contained in the rotation schedule list
	 */
	public Set<String> getSysIds() {
		return stream().map(RotationSchedule::getSysId).filter(Objects::nonNull).collect(Collectors.toSet());
	}

	/**
	 * @return a list of all table names contained in the rotation schedule list, the same size
	 */
	public List<String> getNames() {
		return stream().map(RotationSchedule::getTableName).collect(Collectors.toList());
	}

	/**
	 * Duplicate names collapse and order is not kept.
	 */
	public Set<String> getNamesAsSet() {
		return stream().map(RotationSchedule::getTableName).collect(Collectors.toSet());
	}

	/**
	 * @param sysId to find the corresponding object
	 * @return the schedule with the given sysId, or null if there is none
	 */
	public RotationSchedule findBySysId(String sysId) {
		// The first match wins; a null sysId matches a schedule whose sys id is null.
		for (RotationSchedule rotationSchedule : this) {
			if (Objects.equals(rotationSchedule.getSysId(), sysId)) {
				return rotationSchedule;
			}
		}
		return null;
	}
}
