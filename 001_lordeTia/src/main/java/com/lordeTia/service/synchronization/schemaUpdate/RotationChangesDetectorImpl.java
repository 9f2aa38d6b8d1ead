/*
 * Compares the rotation schedules recorded on the synchronization entity with the sharded
 * schedules of a TableRotationGroup, matching them by sys id. Sys ids found only in the group
 * become additions and those found only in the entity become removals. Those in both become
 * updates when the table name, validity dates or offline flag differ. A debug component may supply
 * a replacement result, which is returned instead of the computed one.
 */
package com.lordeTia.service.synchronization.schemaUpdate;

import com.lordeTia.domain.snow.rotation.TableRotationScheduleEntities;
import com.lordeTia.domain.snow.rotation.TableRotationScheduleEntity;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.dto.snc.rotation.RotationSchedule;
import com.lordeTia.dto.snc.rotation.RotationSchedules;
import com.lordeTia.dto.snc.rotation.TableRotationGroup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RotationChangesDetectorImpl implements RotationChangesDetector {

    /**
     * Consulted on every call; a present result replaces the detected changes.
     */
    @Autowired
    private RotationChangesDetectorDebug rotationChangesDetectorDebug;

    @Override
    public RotationChanges getChanges(SynchronizationEntity sync, TableRotationGroup tableRotationGroup) {
        TableRotationScheduleEntities scheduleEntities = TableRotationScheduleEntities.from(sync.getRotationGroup());
        RotationSchedules schedulesSn = getShardedSchedules(tableRotationGroup);
        Set<String> sysIdsInSm = scheduleEntities.getSysIds();
        Set<String> sysIdsInSn = schedulesSn.getSysIds();

        Optional<RotationChanges> debugRotationChanges = rotationChangesDetectorDebug.getChanges(sync, scheduleEntities);

        // orElse takes an already built argument, so all three lists are computed even when the
        // debug result is used.
        return debugRotationChanges.orElse(
            new RotationChanges(
                getAdded(schedulesSn, sysIdsInSm, sysIdsInSn),
                getUpdated(scheduleEntities, schedulesSn, sysIdsInSm, sysIdsInSn),
                getRemoved(scheduleEntities, sysIdsInSm, sysIdsInSn)
            )
        );
    }

    /**
     * A null group is treated as having no schedules, so every schedule held by the entity becomes
     * a removal.
     */
    private RotationSchedules getShardedSchedules(TableRotationGroup tableRotationGroup) {
        if (tableRotationGroup == null) {
            return new RotationSchedules();
        } else {
            return tableRotationGroup.getShardedSchedules();
        }
    }

    private List<RotationScheduleAdded> getAdded(RotationSchedules rotationSchedules, Set<String> sysIdsInSm, Set<String> sysIdsInSn) {

        // Copies the group's ids before removeAll so the shared sets passed in stay unchanged for
        // getUpdated and getRemoved.
        Set<String> addedSysIds = new HashSet<>(sysIdsInSn);
        addedSysIds.removeAll(sysIdsInSm);

        List<RotationScheduleAdded> added = new ArrayList<>(addedSysIds.size());

        // HashSet iteration order is unspecified, so the order of the returned additions is not
        // fixed.
        for (String addedSysId : addedSysIds) {
            RotationSchedule rs = rotationSchedules.findBySysId(addedSysId);
            added.add(
                new RotationScheduleAdded(
                    addedSysId,
                    rs.getTableName(),
                    rs.getValidFrom(),
                    rs.getValidTo()
                )
            );
        }

        return added;
    }

    private List<RotationScheduleUpdated> getUpdated(TableRotationScheduleEntities scheduleEntities, RotationSchedules rotationSchedules, Set<String> sysIdsInSm, Set<String> sysIdsInSn) {
        List<RotationScheduleUpdated> updated = new LinkedList<>();

        // CollectionUtils.intersection returns a new collection holding only ids present on both
        // sides, and neither input set is changed.
        Collection<String> intersection = CollectionUtils.intersection(sysIdsInSm, sysIdsInSn);

        for (String sysId : intersection) {
            RotationSchedule rs = rotationSchedules.findBySysId(sysId);
            TableRotationScheduleEntity scheduleEntity = scheduleEntities.findByScheduleSysId(sysId);

            // Objects.equals treats two nulls as equal, so a field that is null on both sides
            // counts as unchanged.
            boolean tableNameChanged = !Objects.equals(rs.getTableName(), scheduleEntity.getTableName());
            boolean validFromChanged = !Objects.equals(rs.getValidFrom(), scheduleEntity.getValidFrom());
            boolean validToChanged = !Objects.equals(rs.getValidTo(), scheduleEntity.getValidTo());
            boolean offlineChanged = !Objects.equals(rs.getOffline(), scheduleEntity.getOffline());

            if (tableNameChanged || validFromChanged || validToChanged || offlineChanged) {
                // Each update records the entity's value as the old one and the group's value as
                // the new one, for all four fields even when only one differs.
                updated.add(
                    new RotationScheduleUpdated(
                        sysId,
                        scheduleEntity.getTableName(),
                        rs.getTableName(),
                        scheduleEntity.getValidFrom(),
                        rs.getValidFrom(),
                        scheduleEntity.getValidTo(),
                        rs.getValidTo(),
                        scheduleEntity.getOffline(),
                        rs.getOffline()
                    )
                );
            }
        }

        return updated;
    }

    private List<RotationScheduleRemoved> getRemoved(TableRotationScheduleEntities scheduleEntities, Set<String> sysIdsInSm, Set<String> sysIdsInSn) {
        // These are sys ids present in the entity but not in the group; the table name comes from
        // the entity, since the group has no matching schedule.
        HashSet<String> removedSysIds = new HashSet<>(sysIdsInSm);
        removedSysIds.removeAll(sysIdsInSn);

        List<RotationScheduleRemoved> removed = new ArrayList<>(removedSysIds.size());

        for (String removedSysId : removedSysIds) {
            TableRotationScheduleEntity scheduleEntity = scheduleEntities.findByScheduleSysId(removedSysId);
            removed.add(
                new RotationScheduleRemoved(
                    removedSysId,
                    scheduleEntity.getTableName()
                )
            );
        }

        return removed;
    }

}
