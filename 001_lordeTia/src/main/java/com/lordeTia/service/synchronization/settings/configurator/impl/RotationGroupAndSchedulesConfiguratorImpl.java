/*
 * Copies a table rotation group and its schedules, as fetched from the source system, onto the
 * synchronization's rotation group entity. When rotation is absent or inactive, the sync is simply
 * unlinked from any group. Otherwise the existing group entity is reused or a new one created, its
 * rotation type mapped, stale schedules removed, and the sharded schedules created or updated by
 * sys_id. DAO persistence happens only where the sync or the group already has an entity id.
 */
package com.lordeTia.service.synchronization.settings.configurator.impl;

import com.lordeTia.dao.TableRotationGroupDao;
import com.lordeTia.dao.TableRotationScheduleDao;
import com.lordeTia.domain.snow.rotation.RotationType;
import com.lordeTia.domain.snow.rotation.TableRotationGroupEntity;
import com.lordeTia.domain.snow.rotation.TableRotationScheduleEntities;
import com.lordeTia.domain.snow.rotation.TableRotationScheduleEntity;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.dto.snc.rotation.RotationSchedule;
import com.lordeTia.dto.snc.rotation.TableRotationGroup;
import com.lordeTia.service.LordeTiaException;
import com.lordeTia.service.synchronization.settings.configurator.RotationGroupAndSchedulesConfigurator;

import java.util.Optional;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RotationGroupAndSchedulesConfiguratorImpl implements RotationGroupAndSchedulesConfigurator {

    private final TableRotationGroupDao tableRotationGroupDao;
    private final TableRotationScheduleDao tableRotationScheduleDao;

    @Autowired
    public RotationGroupAndSchedulesConfiguratorImpl(TableRotationGroupDao tableRotationGroupDao, TableRotationScheduleDao tableRotationScheduleDao) {
        this.tableRotationGroupDao = tableRotationGroupDao;
        this.tableRotationScheduleDao = tableRotationScheduleDao;
    }

    @Override
    public void configure(SynchronizationEntity sync, Optional<TableRotationGroup> tableRotationGroup) {
        // A null Optional is treated like an empty one, and sync.getRotation() is read only once a
        // group is present.
        if(tableRotationGroup == null || tableRotationGroup.isEmpty() || ! sync.getRotation().isEnabled() ){

            // a) Table rotation is not configured at all
            // b) Rotation is configured BUT is not active

            // Just unlink any rotation groups from the synchronization.
            sync.setRotationGroup(null);
            return;
        }

        // Reusing the existing group entity keeps its id and its schedule entities, so the updates
        // below apply in place.
        TableRotationGroupEntity groupEntity = sync.getRotationGroup();
        if(groupEntity == null){
            groupEntity = new TableRotationGroupEntity();
        }
        // Throws LordeTiaException for any rotation type other than rotation or extension,
        // before any schedule is touched.
        groupEntity.setRotationType(getRotationType(tableRotationGroup.get()));

        // Removal runs first and uses all rotation schedules, while creation and update cover only
        // the sharded ones. So an existing entity for a non-sharded schedule is kept but not
        // refreshed, and none is created for it.
        removeSchedules(tableRotationGroup.get(), groupEntity);
        createAndUpdateScheduleEntities(tableRotationGroup.get(), groupEntity);

        sync.setRotationGroup(groupEntity);

        // A new group of a stored sync is persisted as a whole; for an already stored group only
        // the new schedule entities are persisted one by one. When neither has an id, nothing is
        // written.
        if(groupEntity.getEntityId() == null && sync.getEntityId() != null){
            tableRotationGroupDao.persist(groupEntity);
        }else if(groupEntity.getEntityId() != null){
            for(TableRotationScheduleEntity scheduleEntity : groupEntity.getSchedules()){
                if(scheduleEntity.getEntityId() == null){
                    tableRotationScheduleDao.persist(scheduleEntity);
                }
            }
        }
    }

    private void createAndUpdateScheduleEntities(TableRotationGroup tableRotationGroup, TableRotationGroupEntity groupEntity) {
        TableRotationScheduleEntities scheduleEntities = new TableRotationScheduleEntities(groupEntity.getSchedules());

        for(RotationSchedule schedule : tableRotationGroup.getShardedSchedules()){
            // Matched by schedule sys_id; a new entity gets its back-link to the group and is
            // added to the group's list.
            TableRotationScheduleEntity scheduleEntity = scheduleEntities.findByScheduleSysId(schedule.getSysId());
            if(scheduleEntity == null){
                scheduleEntity = new TableRotationScheduleEntity();
                scheduleEntity.setRotationGroup(groupEntity);
                groupEntity.getSchedules().add(scheduleEntity);
            }
            // All fields are overwritten from the source schedule on every run, including for
            // entities that already existed.
            scheduleEntity.setSysId(schedule.getSysId());
            scheduleEntity.setTableName(schedule.getTableName());
            scheduleEntity.setValidFrom(schedule.getValidFrom());
            scheduleEntity.setValidTo(schedule.getValidTo());
            scheduleEntity.setOffline(schedule.getOffline());
        }
    }

    private void removeSchedules(TableRotationGroup tableRotationGroup, TableRotationGroupEntity rotationGroupEntity) {
        // Remove rotation schedules that no longer exist

        Set<String> schedulesSysIdsInSn = tableRotationGroup.getRotationSchedules().getSysIds();

        rotationGroupEntity.getSchedules().removeIf(scheduleEntity -> ! schedulesSysIdsInSn.contains(scheduleEntity.getSysId()));
    }

    /**
     * Maps the fetched rotation type onto the stored one: ROTATION becomes ROTATE and EXTENSION
     * becomes EXTEND.
     */
    private RotationType getRotationType(TableRotationGroup tableRotationGroup){
        if(tableRotationGroup.getRotationType() == com.lordeTia.dto.snc.rotation.RotationType.ROTATION){
            return RotationType.ROTATE;
        }else if(tableRotationGroup.getRotationType() == com.lordeTia.dto.snc.rotation.RotationType.EXTENSION){
            return RotationType.EXTEND;
        }else{
            throw new LordeTiaException("Unexpected rotation type: " + tableRotationGroup.getRotationType());
        }
    }
}
