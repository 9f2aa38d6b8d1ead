/*
 * Reconfigures a synchronization's table rotation and drops the mirror tables tied to removed
 * rotation schedules, inside one Spring transaction. updateMirrorTables loads the sync and finds
 * the mirror tables of removed schedules before the configurators run. It then reconfigures the
 * rotation group and the mirror table entities. Last, it deletes each collected table, plus its
 * temporary tables, from the priority mirror database, logging each removal.
 */
package com.lordeTia.service.mirror.db;

import com.lordeTia.dao.SynchronizationDao;
import com.lordeTia.domain.synchronization.MirrorTableEntities;
import com.lordeTia.domain.synchronization.MirrorTableEntity;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.dto.snc.AbstractSncObject;
import com.lordeTia.dto.snc.rotation.TableRotationGroup;
import com.lordeTia.mirrordb.MirrorDatabaseService;
import com.lordeTia.mirrordb.MirrorDatabases;
import com.lordeTia.service.logging.TaskLogger;
import com.lordeTia.service.synchronization.schemaUpdate.RotationChanges;
import com.lordeTia.service.synchronization.schemaUpdate.RotationScheduleRemoved;
import com.lordeTia.service.synchronization.settings.configurator.MirrorTablesConfigurator;
import com.lordeTia.service.synchronization.settings.configurator.RotationGroupAndSchedulesConfigurator;

import java.util.LinkedList;
import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;

@Component
public class RotationMirrorTableUpdaterImpl implements RotationMirrorTableUpdater {

    private final TaskLogger taskLogger;
    private final RotationGroupAndSchedulesConfigurator rotationGroupAndSchedulesConfigurator;
    private final MirrorTablesConfigurator mirrorTablesConfigurator;
    private final MirrorDatabases mirrorDatabases;
    private final SynchronizationDao syncDao;


    @Autowired
    public RotationMirrorTableUpdaterImpl(TaskLogger taskLogger, RotationGroupAndSchedulesConfigurator rotationGroupAndSchedulesConfigurator, MirrorTablesConfigurator mirrorTablesConfigurator, MirrorDatabases mirrorDatabases, SynchronizationDao syncDao) {
        this.taskLogger = taskLogger;
        this.rotationGroupAndSchedulesConfigurator = rotationGroupAndSchedulesConfigurator;
        this.mirrorTablesConfigurator = mirrorTablesConfigurator;
        this.mirrorDatabases = mirrorDatabases;
        this.syncDao = syncDao;
    }

    @Override
    @Transactional
    public void updateMirrorTables(Long syncId, Optional<TableRotationGroup> configuredTableRotationGroup, AbstractSncObject sncObject, RotationChanges changes) {

        SynchronizationEntity sync = syncDao.findById(syncId);
        // Spring's Assert throws IllegalArgumentException when no sync has this id, so nothing is
        // reconfigured or deleted.
        Assert.notNull(sync, "Synchronization entity not found");

        // The wrapper is built from the mirror tables as they stand before reconfiguration, so
        // removed schedules can still be matched to their tables.
        MirrorTableEntities mirrorTables = new MirrorTableEntities(sync.getMirrorTables());
        List<MirrorTableEntity> mirrorTablesToRemove = new LinkedList<>();

        for (RotationScheduleRemoved rotationScheduleRemoved : changes.getRemoved()) {
            // A removed schedule with no matching mirror table is skipped.
            MirrorTableEntity mirrorTableEntity = mirrorTables.findByScheduleSysId(rotationScheduleRemoved.getScheduleSysId());
            if (mirrorTableEntity != null) {
                mirrorTablesToRemove.add(mirrorTableEntity);
            }
        }

        // The rotation group and schedules are configured before the mirror table entities; the
        // removal list was already taken from the state before either step.
        rotationGroupAndSchedulesConfigurator.configure(sync, configuredTableRotationGroup); // Reconfigure rotation group and schedules
        mirrorTablesConfigurator.configure(sync); // Reconfigure mirror table entities

        MirrorDatabaseService mirrorDatabaseService = mirrorDatabases.findByMirrorDbId(sync.getMirrorDbPriorityId()).getMirrorDatabaseService();
        for (MirrorTableEntity mirrorTableEntity : mirrorTablesToRemove) {
            taskLogger.log("Removing table %s.", mirrorTableEntity.getName(), getClass());
            // The temp and resume tables are only deleted when tmpName is non-empty; the resume
            // name has no check of its own.
            if(mirrorTableEntity.getTmpName()!=null&& !"".equals(mirrorTableEntity.getTmpName())) {
                mirrorDatabaseService.deleteTableIfExists(mirrorTableEntity.getTmpName());
                mirrorDatabaseService.deleteTableIfExists(mirrorTableEntity.getTmpNameResume());
            }
            // The main table is deleted whatever the temp names are, and deleteTableIfExists lets
            // a table that is already gone pass.
            mirrorDatabaseService.deleteTableIfExists(mirrorTableEntity.getName());
            taskLogger.log("Removed table %s.", mirrorTableEntity.getName(), getClass());
        }

    }
}
