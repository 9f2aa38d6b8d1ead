/*
 * List of rotation groups read from JSON under "result". setRotationSchedules groups a flat
 * schedule list by the group sys_id each schedule points to and hands each group its own copy. The
 * name and sys_id accessors back lookups such as hasTableRotations.
 */
package com.lordeTia.dto.snc.rotation;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

@JsonTypeName("result")
@JsonTypeInfo(include = JsonTypeInfo.As.WRAPPER_OBJECT, use = JsonTypeInfo.Id.NAME)
public class TableRotationGroups extends ArrayList<TableRotationGroup> {

	public TableRotationGroups() {
		super(0);
	}

	public TableRotationGroups(int initialCapacity) {
		super(initialCapacity);
	}

	public TableRotationGroups(Collection<? extends TableRotationGroup> c) {
		super(c);
	}

	public void setRotationSchedules(RotationSchedules rotationSchedules) {
		Map<String, List<RotationSchedule>> mapping = new HashMap<>();

		// Schedules keep their input order within each group. Schedules with a null group sys_id
		// are collected under the null key and reach only a group whose sys_id is also null.
		for (RotationSchedule rotationSchedule : rotationSchedules) {
			if (!mapping.containsKey(rotationSchedule.getRotationGroupSysId())) {
				mapping.put(rotationSchedule.getRotationGroupSysId(), new LinkedList<>());
			}

			mapping.get(rotationSchedule.getRotationGroupSysId()).add(rotationSchedule);
		}

		// A group with no matching schedule keeps its existing list rather than being cleared.
		for (TableRotationGroup rotationGroup : this) {
			if (mapping.containsKey(rotationGroup.getSysId())) {
				rotationGroup.setRotationSchedules(new RotationSchedules(mapping.get(rotationGroup.getSysId())));
			}
		}
	}

	/**
	 * Returns true only when every given name is some group's table name; an empty collection
	 * gives true, and duplicate names are harmless.
	 */
	public boolean hasTableRotations(Collection<String> tablesToCheck) {
		Set<String> tableNamesSet = new HashSet<>(getTableNames());
		for (String tableToCheck : tablesToCheck) {
			if (!tableNamesSet.contains(tableToCheck)) {
				return false;
			}
		}
		return true;
	}

	public List<String> getSysIds() {
		return stream().map(TableRotationGroup::getSysId).collect(Collectors.toList());
	}

	public List<String> getTableNames() {
		return stream().map(TableRotationGroup::getTableName).collect(Collectors.toList());
	}
}
