/*
 * Wraps a list of schedule entities with lookup helpers: linear searches by sysId, table name or
 * date, the set of sysIds, and the schedule with the newest validFrom. from builds the list from a
 * group by copying its schedules, so changes here leave the group's collection untouched.
 */
package com.lordeTia.domain.snow.rotation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

public class TableRotationScheduleEntities extends ArrayList<TableRotationScheduleEntity> {

    public TableRotationScheduleEntities(int initialCapacity) {
        super(initialCapacity);
    }

    public TableRotationScheduleEntities() {
    }

    public TableRotationScheduleEntities(Collection<? extends TableRotationScheduleEntity> c) {
        super(c);
    }

    public TableRotationScheduleEntity findByScheduleSysId(String scheduleSysId) {
        for (TableRotationScheduleEntity tableRotationScheduleEntity : this) {
            // Objects.equals lets a null argument match a schedule with a null sysId; the first
            // match in list order wins.
            if (Objects.equals(tableRotationScheduleEntity.getSysId(), scheduleSysId)) {
                return tableRotationScheduleEntity;
            }
        }

        return null;
    }

    public TableRotationScheduleEntity findByTableName(String tableName) {
        for (TableRotationScheduleEntity tableRotationScheduleEntity : this) {
            if (Objects.equals(tableRotationScheduleEntity.getTableName(), tableName)) {
                return tableRotationScheduleEntity;
            }
        }

        return null;
    }

    public Set<String> getSysIds() {
        // Collecting into a set collapses duplicate sysIds into one element.
        return this.stream().map(TableRotationScheduleEntity::getSysId).collect(Collectors.toSet());
    }

    public static TableRotationScheduleEntities from(TableRotationGroupEntity groupEntity) {
        if (groupEntity == null) {
            // A null group yields an empty list, so callers can search without a null check.
            return new TableRotationScheduleEntities(0);
        }

        return new TableRotationScheduleEntities(groupEntity.getSchedules());
    }

    public TableRotationScheduleEntity findCurrent(Date currentDate) {
        for (TableRotationScheduleEntity scheduleEntity : this) {
            // Both bounds are inclusive, so a date equal to validTo still matches; with
            // overlapping windows the earlier element wins, and a null date or bound throws
            // NullPointerException.
            if (!currentDate.before(scheduleEntity.getValidFrom()) && !currentDate.after(scheduleEntity.getValidTo())) {
                return scheduleEntity;
            }
        }
        return null;
    }

    public TableRotationScheduleEntity findLatest() {
        if (this.size() == 0) {
            return null;
        }

        // Sorting a copy leaves this list's order unchanged.
        ArrayList<TableRotationScheduleEntity> result = new ArrayList<>(this);
        // Descending by validFrom, so the first element is the latest; the sort is stable, so ties
        // keep list order.
        result.sort(Comparator.nullsLast(Comparator.comparing(TableRotationScheduleEntity::getValidFrom, Comparator.reverseOrder())));

        return result.getFirst();
    }
}
