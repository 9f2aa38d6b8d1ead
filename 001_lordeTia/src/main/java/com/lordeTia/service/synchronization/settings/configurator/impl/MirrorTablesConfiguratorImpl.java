/*
 * Keeps a synchronization's mirror table entities in step with its mirror table name and rotation
 * setup. Without a rotation group, or with rotation set to a single table, the sync ends up with
 * one unsharded mirror table named after the sync. With a rotation group it gets one mirror table
 * per rotation schedule, named by appending the schedule's shard number. New entities are
 * persisted through MirrorTableDao only when the sync itself already has an entity id.
 */
package com.lordeTia.service.synchronization.settings.configurator.impl;

import com.lordeTia.dao.MirrorTableDao;
import com.lordeTia.domain.snow.rotation.TableRotationScheduleEntities;
import com.lordeTia.domain.snow.rotation.TableRotationScheduleEntity;
import com.lordeTia.domain.synchronization.MirrorTableEntities;
import com.lordeTia.domain.synchronization.MirrorTableEntity;
import com.lordeTia.domain.synchronization.Rotation;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.service.LordeTiaException;
import com.lordeTia.service.synchronization.settings.configurator.MirrorTablesConfigurator;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class MirrorTablesConfiguratorImpl implements MirrorTablesConfigurator {

    private final MirrorTableDao mirrorTableDao;

    @Autowired
    public MirrorTablesConfiguratorImpl(MirrorTableDao mirrorTableDao) {
        this.mirrorTableDao = mirrorTableDao;
    }

    @Override
    public void configure(SynchronizationEntity sync){
        // A missing or empty name leaves the existing mirror tables untouched.
        if(sync.getMirrorTableName() == null || "".equals(sync.getMirrorTableName())){
            // we don't have a mirror table name
            return;
        }

        // Only entries with a non-empty shard schedule sys_id are dropped in this branch, so an
        // existing unsharded entry is reused and keeps its id.
        if(sync.getRotationGroup() == null || sync.getRotation() == Rotation.TO_SINGLE_TABLE){

            // single mirror table for this synchronization

            // remove sharded mirror tables if there were any
            sync.getMirrorTables().removeIf(mirrorTable -> mirrorTable.getShardScheduleSysId() != null && ! "".equals(mirrorTable.getShardScheduleSysId()));

            // create mirror table entity if needed
            if(sync.getMirrorTables().isEmpty()){
                sync.getMirrorTables().add(new MirrorTableEntity());
            }

            // The first remaining entry becomes the single mirror table, and its link to a shard
            // schedule is cleared.
            MirrorTableEntity mirrorTable = sync.getMirrorTables().getFirst();
            mirrorTable.setName(sync.getMirrorTableName());
            mirrorTable.setSync(sync);
            mirrorTable.setShardScheduleSysId(null);

            // Persists only when the sync is already stored and the table is not; for an unsaved
            // sync nothing is written here.
            if(sync.getEntityId() != null && mirrorTable.getEntityId() == null) {
                mirrorTableDao.persist(mirrorTable);
            }

        }else{

            // we have a rotation group - one mirror table per rotation schedule
            if(sync.getRotationGroup() == null){
                List<String> mirrorTableNames = sync.getMirrorTables().stream().map(MirrorTableEntity::getName).collect(Collectors.toList());
                throw new LordeTiaException("Unexpected state. LordeTia did not receive rotation metadata but multiple mirror tables (" + String.join(",", mirrorTableNames) +  ") already exist.");
            }

            TableRotationScheduleEntities schedules = new TableRotationScheduleEntities(sync.getRotationGroup().getSchedules());
            MirrorTableEntities mirrorTables = sync.getMirrorTableEntities();

            for(TableRotationScheduleEntity rotationSchedule : schedules){
                // Existing tables are matched by shard number, so a table keeps its identity when
                // the schedule for the same shard has a new sys_id.
                MirrorTableEntity mirrorTableEntity = mirrorTables.findByShardNumber(rotationSchedule.getShardNumber());
                if(mirrorTableEntity == null){
                    mirrorTableEntity = new MirrorTableEntity();
                    sync.getMirrorTables().add(mirrorTableEntity);
                }

                // Example: mirror table name "m" and shard number 2 give the table name "m2".
                mirrorTableEntity.setName(sync.getMirrorTableName() + rotationSchedule.getShardNumber());
                mirrorTableEntity.setSync(sync);
                mirrorTableEntity.setShardScheduleSysId(rotationSchedule.getSysId());

                if(sync.getEntityId() != null && mirrorTableEntity.getEntityId() == null) {
                    mirrorTableDao.persist(mirrorTableEntity);
                }
            }

            // Remove mirror tables for schedules that no longer exist
            Set<String> schedulesSysIds = schedules.getSysIds();
            // Tables whose shard schedule sys_id is not among the current schedules are taken off
            // the sync.
            for(MirrorTableEntity mirrorTable : mirrorTables){
                if(! schedulesSysIds.contains(mirrorTable.getShardScheduleSysId())){
                    sync.getMirrorTables().remove(mirrorTable);
                }
            }
        }
    }
}
