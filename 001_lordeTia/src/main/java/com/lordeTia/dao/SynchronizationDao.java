/*
 * Extends the base DAO for synchronizations with lookups by ids, snow object, mirror table names
 * and type, checks of sync and mirror table names within one mirror database, counts by type and
 * by status, the distinct types in use, stepping to the entity after a given id, grouping mirror
 * tables by mirror database id and reading a sync's scheduler priority. It also declares an
 * id-based removal and a switch over a list of mirror database ids.
 */
package com.lordeTia.dao;

import com.lordeTia.dao.dto.MirrorTableIdAndName;
import com.lordeTia.domain.activity.ActivityLogStatus;
import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.domain.synchronization.SchedulerPriority;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.dto.CountsByType;
import com.lordeTia.dto.SynchronizationNamesList;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

public interface SynchronizationDao extends LordeTiaBaseDao<SynchronizationEntity> {

    /**
     * Overloads the base findByIds(Collection<Long>); a List argument picks this more specific
     * overload at compile time, while any other Collection goes to the base one.
     */
    List<SynchronizationEntity> findByIds(List<Long> syncIds);

    SynchronizationEntity findBySnowObjectId(final Long objectId);

    List<SynchronizationEntity> loadAllWithSnowObject();

    SynchronizationNamesList findSynchronizationNamesAndMirrorTableNames(List<String> syncNames, List<String> mirrorTableNames, Long mirrorDbId);

    boolean someNamesExist(List<String> syncNames, List<String> mirrorTableNames, Long mirrorDbId);

    CountsByType<SnowEntityDefinitionType> countsByType();

    Map<String, Long> findByMirrorTableNames(List<String> mirrorTableNames);

    Long getCountByStatus(ActivityLogStatus status);

    Set<SnowEntityDefinitionType> getDistinctTypes();

    Set<SnowEntityDefinitionType> getDistinctTypes(List<Long> ids);

    SynchronizationEntity findNext(Long lastId);

    /**
     * Takes the sync id together with snow object ids and a rotation group id, unlike the base
     * remove, which takes an entity.
     */
    void removeAndKeepDetachedActivityLogsAndDataStorage(Long syncId, List<Long> snowObjectIds, Long rotationGroupId);

    Map<Long, List<MirrorTableIdAndName>> groupTablesByMirrorDbId();

    void switchDbAndFs(List<Long> mirrorDbIds);

    Stream<SynchronizationEntity> findByType(SnowEntityDefinitionType type);

    SchedulerPriority findSchedulerPriority(Long syncId);

}
