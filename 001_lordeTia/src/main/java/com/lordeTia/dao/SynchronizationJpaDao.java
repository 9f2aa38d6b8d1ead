/*
 * Reads, counts and deletes synchronization data through the EntityManager inherited from
 * LordeTiaJpaBaseDao, mostly by running named queries and reading their rows back as entities,
 * DTOs or Object arrays. Lookups that take long id or name lists either slice the lists by
 * DEFAULT_BATCH_SIZE here or pass them to PaginatedQuery. The largest method removes one
 * synchronization together with its columns, mappings, indexes, schedulers, options, mirror
 * tables, notifications, snow objects and rotation group in a fixed order. Activity logs go
 * through a detach query instead of a delete.
 */
package com.lordeTia.dao;

import com.google.common.collect.Sets;
import com.lordeTia.dao.dto.MirrorTableIdAndName;
import com.lordeTia.domain.activity.ActivityLogStatus;
import com.lordeTia.domain.snow.SnowColumnEntity;
import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.domain.snow.SnowIndexEntity;
import com.lordeTia.domain.snow.SnowObjectEntity;
import com.lordeTia.domain.snow.rotation.TableRotationGroupEntity;
import com.lordeTia.domain.synchronization.ColumnMappingEntity;
import com.lordeTia.domain.synchronization.SchedulerEntity;
import com.lordeTia.domain.synchronization.SchedulerPriority;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.dto.ColumnAndMappingIdsDto;
import com.lordeTia.dto.CountsByType;
import com.lordeTia.dto.SynchronizationNames;
import com.lordeTia.dto.SynchronizationNamesList;
import com.lordeTia.service.synchronization.SynchronizationNotFoundException;
import com.lordeTia.util.collections.CollectionUtils;

import jakarta.persistence.NoResultException;
import jakarta.persistence.Query;
import jakarta.persistence.TypedQuery;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.stereotype.Repository;
import org.springframework.util.Assert;

@Repository
public class SynchronizationJpaDao extends LordeTiaJpaBaseDao<SynchronizationEntity> implements SynchronizationDao {

    /**
     * Hands SynchronizationEntity.class to the base class, whose generic methods need the entity
     * type at run time because generics are erased.
     */
    public SynchronizationJpaDao() {
        super(SynchronizationEntity.class);
    }

    @Override
    public SynchronizationEntity findBySnowObjectId(Long snowObjectId) {
        // Spring's Assert throws IllegalArgumentException for a null id before any query runs, and
        // the result then goes through the base class's getSingleResultOrNull instead of JPA's
        // getSingleResult.
        Assert.notNull(snowObjectId, "Snow object ID cannot be null.");
        TypedQuery<SynchronizationEntity> query = getEntityManager().createQuery(
                "SELECT s FROM synchronization s WHERE s.snowObject.id = :snowObjectId", SynchronizationEntity.class);
        query.setParameter("snowObjectId", snowObjectId);
        return super.getSingleResultOrNull(query);
    }

    @Override
    public List<SynchronizationEntity> findByIds(List<Long> ids) {
        // Null or empty input returns an immutable empty list without touching the database, so
        // callers must not add to it.
        if (ids == null || ids.isEmpty()) {
            return List.of();
        }

        // The unchecked cast relies on the named query selecting SynchronizationEntity rows for
        // the syncIds it is given.
        PaginatedQuery paginatedQuery = new PaginatedQuery("SynchronizationEntity.findByIds", getEntityManager());
        return (List<SynchronizationEntity>) paginatedQuery.queryAll("syncIds", ids);
    }

    @Override
    public List<SynchronizationEntity> loadAllWithSnowObject() {
        // LEFT JOIN FETCH loads each synchronization's snowObject in the same query and still
        // returns synchronizations that have none.
        return getEntityManager().createQuery("SELECT s FROM synchronization s LEFT JOIN FETCH s.snowObject", SynchronizationEntity.class).getResultList();
    }
    
    @Override
    public SynchronizationNamesList findSynchronizationNamesAndMirrorTableNames(List<String> syncNames, List<String> mirrorTableNames, Long mirrorDbId) {
        Set<SynchronizationNames> synchronizationNames = new HashSet<>();
        int i = 0;
        int parameterCount = 2;
        // Each query binds two list parameters, so a slice takes half of DEFAULT_BATCH_SIZE
        // entries from each list.
        int range = DEFAULT_BATCH_SIZE / parameterCount;
        
        // Walks syncNames in slices [i, i+range), so 5 names with range 2 give slices 0-2, 2-4 and
        // 4-5; mirrorTableNames is cut at the same positions and must be at least as long as every
        // slice start, or subList throws IndexOutOfBoundsException.
        while (i < syncNames.size()) {
            int upper = i + range;
            List<String> mirrorTableNamesSubList = new ArrayList<>(mirrorTableNames.subList(i, Math.min(upper, mirrorTableNames.size())));
            // Copying before removeAll leaves the caller's list untouched, and the copy keeps null
            // names out of the query parameter.
            mirrorTableNamesSubList.removeAll(Collections.singletonList(null));
            // When a slice has no non-null mirror table name left, the name-only query runs and
            // mirrorTableNames is never bound, so that slice still matches by sync name.
            String queryName = (!mirrorTableNamesSubList.isEmpty()) ? "SynchronizationEntity.findNames" : "SynchronizationEntity.findNamesBySyncName";

            TypedQuery<SynchronizationNames> query = getEntityManager().createNamedQuery(queryName, SynchronizationNames.class);
            query.setParameter("names", syncNames.subList(i, Math.min(upper, syncNames.size())));
            query.setParameter("mirrorDbId", mirrorDbId);
            if (!mirrorTableNamesSubList.isEmpty()) {
                query.setParameter("mirrorTableNames", mirrorTableNamesSubList);
            }
            
            // A HashSet gathers the rows, so a match returned by more than one slice is kept once.
            synchronizationNames.addAll(query.getResultList());
            i += range;
        }
        
        return new SynchronizationNamesList(synchronizationNames);
    }

    @Override
    public boolean someNamesExist(List<String> syncNames, List<String> mirrorTableNames, Long mirrorDbId) {
        // True when the combined lookup finds any match; every slice is still queried, with no
        // early stop.
        return !findSynchronizationNamesAndMirrorTableNames(syncNames, mirrorTableNames, mirrorDbId).isEmpty();
    }

    @Override
    public CountsByType<SnowEntityDefinitionType> countsByType() {
        Query query = getEntityManager().createNamedQuery("SynchronizationEntity.countsByType");
        CountsByType<SnowEntityDefinitionType> countsByType = new CountsByType<>();

        for (Object[] o : (List<Object[]>) query.getResultList()) {
            // Each row holds the count at index 0 and the snow object class at index 1, and the
            // class is turned into its definition type to serve as the key.
            countsByType.put(SnowEntityDefinitionType.getBySnowObjectClass((Class) o[1]), (Long) o[0]);
        }

        return countsByType;
    }

    @Override
    public Map<String, Long> findByMirrorTableNames(List<String> names) {
        Map<String, Long> map = new HashMap<>();

        // Null or empty input returns an empty map before a query with an empty name list can run.
        if (names == null || names.isEmpty()) {
            return map;
        }

        TypedQuery<Object[]> query = getEntityManager().createNamedQuery("SynchronizationEntity.findByMirrorTableNames", Object[].class);
        query.setParameter("mirrorTableNames", names);
        List<Object[]> results = query.getResultList();

        for (Object[] row : results) {
            // Rows carry the id at 0 and the mirror table name at 1, and are stored as name to id,
            // so if two rows share a name the later one wins.
            map.put((String) row[1], (Long) row[0]);
        }

        return map;
    }

    @Override
    public Long getCountByStatus(ActivityLogStatus status) {
        Assert.notNull(status, "Status must not be null.");

        TypedQuery<Long> query = getEntityManager().createNamedQuery("SynchronizationEntity.findCountByStatus", Long.class);
        query.setParameter("status", status);
        // JPA's getSingleResult throws NoResultException or NonUniqueResultException unless
        // exactly one row comes back.
        return query.getSingleResult();
    }

    @Override
    public Set<SnowEntityDefinitionType> getDistinctTypes() {

        TypedQuery<Class>query = getEntityManager().createNamedQuery("SynchronizationEntity.findTypes", Class.class);
        List<Class> resultList = query.getResultList();
        // Sized for the class list, though classes that resolve to the same type collapse into one
        // entry.
        Set<SnowEntityDefinitionType> types = Sets.newHashSetWithExpectedSize(resultList.size());

        for (Class aClass : resultList) {
            types.add(SnowEntityDefinitionType.getBySnowObjectClass(aClass));
        }

        return types;
    }
    
    @Override
    public Set<SnowEntityDefinitionType> getDistinctTypes(List<Long> ids) {
        
        Set<SnowEntityDefinitionType> types = new HashSet<>();

        int i = 0;
        int parameterCount = 1;
        // With one list parameter each slice may take the whole DEFAULT_BATCH_SIZE.
        int range = DEFAULT_BATCH_SIZE / parameterCount;
        while (i < ids.size()) {
            int upper = i + range;
            
            List<Long> idsSubList = new ArrayList<>(ids.subList(i, Math.min(upper, ids.size())));
            // Nulls are removed from a copy of each slice, so the caller's list is left untouched.
            idsSubList.removeAll(Collections.singletonList(null));

            TypedQuery<Class> query = getEntityManager().createNamedQuery("SynchronizationEntity.findTypesByIds", Class.class);
            query.setParameter("syncIds", idsSubList);

            List<Class> resultList = query.getResultList();

            for (Class aClass : resultList) {
                // Types from all slices go into one HashSet, so a type seen in several slices is
                // kept once.
                types.add(SnowEntityDefinitionType.getBySnowObjectClass(aClass));
            }

            i += range;
        }

        return types;
    }

    @Override
    public SynchronizationEntity findNext(Long lastId) {
        Query query = getEntityManager().createNamedQuery("SynchronizationEntity.findNext");
        query.setParameter("lastSyncId", lastId);
        // Only one row is fetched, and getResultList is used so an empty result gives null instead
        // of NoResultException.
        query.setMaxResults(1);
        List result = query.getResultList();

        return (result == null || result.isEmpty()) ? null : (SynchronizationEntity) result.getFirst();
    }

    @Override
    public void removeAndKeepDetachedActivityLogsAndDataStorage(Long syncId, List<Long> snowObjectIds, Long rotationGroupId) {
        List<ColumnAndMappingIdsDto> allRelatedIds = findAllRelatedIds(snowObjectIds);
        List<Long> columnIds = allRelatedIds.stream()
            .map(ColumnAndMappingIdsDto::getColumnId)
            .filter(Objects::nonNull)
            .collect(Collectors.toList());
        // A row adds its mappingId and its mappingDvId, each only when it is non-null, so one row
        // contributes zero, one or two ids.
        List<Long> mappingIds = new LinkedList<>();

        for (ColumnAndMappingIdsDto columnAndMappingIdDto : allRelatedIds) {
            if (columnAndMappingIdDto.getMappingId() != null) {
                mappingIds.add(columnAndMappingIdDto.getMappingId());
            }

            if (columnAndMappingIdDto.getMappingDvId() != null) {
                mappingIds.add(columnAndMappingIdDto.getMappingDvId());
            }
        }

        // Columns are updated first, mappings are deleted next, then indexes, then columns; the
        // index ids are looked up by column id, so that lookup has to run before the columns are
        // deleted.
        PaginatedQuery query = new PaginatedQuery("SnowColumnEntity.removeReferenceToColumnMappings", getEntityManager());
        query.updateAll("ids", columnIds);

        deleteByIds(mappingIds, ColumnMappingEntity.class);

        query = new PaginatedQuery("SnowIndex.findIndexIdsByColumnIds", getEntityManager());
        List<Long> indexIds = query.queryAll("colIds", columnIds);

        deleteByIds(indexIds, SnowIndexEntity.class);
        deleteByIds(columnIds, SnowColumnEntity.class);

        // The rest of the method works on a one-element list so that the same list-based named
        // queries serve a single synchronization.
        List<Long> syncIdAsList = List.of(syncId);
        // Both scheduler id lists are read by sync id before the synchronization rows are updated
        // and deleted below.
        query = new PaginatedQuery("SynchronizationEntity.findIncrementalSchedulersBySyncIds", getEntityManager());
        List<Long> incrementalSchedulerIdAsList = query.queryAll("syncIds", syncIdAsList);

        query = new PaginatedQuery("SynchronizationEntity.findAdditionalSchedulersBySyncIds", getEntityManager());
        List<Long> additionalSchedulerIdAsList = query.queryAll("syncIds", syncIdAsList);

        query = new PaginatedQuery("SynchronizationEntity.prepareSyncsForDelete", getEntityManager());
        query.updateAll("syncIds", syncIdAsList);

        query = new PaginatedQuery("SyncOptionEntity.deleteBySyncIds", getEntityManager());
        query.updateAll("syncIds", syncIdAsList);

        query = new PaginatedQuery("MirrorTableEntity.deleteBySyncIds", getEntityManager());
        query.updateAll("syncIds", syncIdAsList);

        // This is where the activity logs are kept: they go through detachFromSync instead of
        // being deleted.
        query = new PaginatedQuery("ActivityLogEntity.detachFromSync", getEntityManager());
        query.updateAll("syncIds", syncIdAsList);

        query = new PaginatedQuery("NotificationEntity.deleteBySyncIds", getEntityManager());
        query.updateAll("syncIds", syncIdAsList);

        // Additional schedulers are deleted before the synchronization row, while incremental
        // schedulers wait until the very end, after the snow objects and the rotation group.
        deleteByIds(additionalSchedulerIdAsList, SchedulerEntity.class);
        deleteByIds(syncIdAsList, SynchronizationEntity.class);

        // Zero or one snow object ids are deleted in one call; otherwise every id after the first
        // goes first, so for [7, 8, 9] the deletes are [8, 9] and then [7].
        if (snowObjectIds.size() <= 1) {
            deleteByIds(snowObjectIds, SnowObjectEntity.class);

        } else {
            deleteByIds(snowObjectIds.subList(1, snowObjectIds.size()), SnowObjectEntity.class);
            deleteByIds(Collections.singletonList(snowObjectIds.getFirst()), SnowObjectEntity.class);
        }

        // The rotation group is optional, and its schedules are deleted before the group itself.
        if (rotationGroupId != null) {
            query = new PaginatedQuery("TableRotationScheduleEntity.deleteByRotationGroupIds", getEntityManager());
            query.updateAll("rotationGroupIds", Collections.singletonList(rotationGroupId));

            deleteByIds(Collections.singletonList(rotationGroupId), TableRotationGroupEntity.class);
        }

        deleteByIds(incrementalSchedulerIdAsList, SchedulerEntity.class);
    }

    @Override
    public Map<Long, List<MirrorTableIdAndName>> groupTablesByMirrorDbId() {
        // Each row is [mirror DB id, MirrorTableIdAndName]; groupingBy collects a list of tables
        // per DB id, and a DB id with no rows gets no key.
        return getEntityManager().createNamedQuery("SynchronizationEntity.groupTablesByMirrorDbId", Object[].class).getResultList()
            .stream()
            .collect(Collectors.groupingBy(
                object -> (Long) object[0],
                Collectors.mapping(object -> (MirrorTableIdAndName) object[1], Collectors.toList())));
    }

    private List<ColumnAndMappingIdsDto> findAllRelatedIds(Collection<Long> snowObjectIds) {
        // Runs three column queries over the same snow object ids, each with its own ArrayList
        // copy, and merges them with CollectionUtils.mergeLists; the raw List casts assume each
        // query returns ColumnAndMappingIdsDto rows.
        PaginatedQuery query = new PaginatedQuery("SnowColumnEntity.findIdsColumns", getEntityManager());
        List<ColumnAndMappingIdsDto> columns = (List) query.queryAll("snowObjectIds", new ArrayList<>(snowObjectIds));
        query = new PaginatedQuery("SnowColumnEntity.findIdsColumnsToExclude", getEntityManager());
        List<ColumnAndMappingIdsDto> columnsToExclude = (List) query.queryAll("snowObjectIds", new ArrayList<>(snowObjectIds));
        query = new PaginatedQuery("SnowColumnEntity.findIdsLatestColumns", getEntityManager());
        List<ColumnAndMappingIdsDto> latestColumns = (List) query.queryAll("snowObjectIds", new ArrayList<>(snowObjectIds));

        return CollectionUtils.mergeLists(columns, columnsToExclude, latestColumns);
    }

    @Override
    public void switchDbAndFs(List<Long> mirrorDbIds) {
        // A JPA bulk update: executeUpdate needs an active transaction and does not refresh
        // entities already loaded in the persistence context.
        getEntityManager().createNamedQuery("SynchronizationEntity.switchDbAndFs")
            .setParameter("mirrorDbIds", mirrorDbIds)
            .executeUpdate();
    }

    @Override
    public Stream<SynchronizationEntity> findByType(SnowEntityDefinitionType type) {
        // A null type gives an empty stream instead of running a query.
        if (type == null) {
            return Stream.empty();
        }

        TypedQuery <SynchronizationEntity> query = getEntityManager().createNamedQuery("SynchronizationEntity.findByType", SynchronizationEntity.class);
        // The query takes a list of snow object classes, so one type becomes a one-element list.
        query.setParameter("types", List.of(type.getSnowObjectClass()));

        return query.getResultStream();
    }

    @Override
    public SchedulerPriority findSchedulerPriority(Long syncId) {
        Assert.notNull(syncId, "Synchronization ID must not be null.");

        TypedQuery<SchedulerPriority> query = getEntityManager()
            .createNamedQuery("SynchronizationEntity.findSchedulerPriorityById", SchedulerPriority.class);
        query.setParameter("syncId", syncId);

        // A missing synchronization surfaces as SynchronizationNotFoundException carrying the id
        // instead of JPA's NoResultException.
        try {
            return query.getSingleResult();

        } catch (NoResultException e) {
            throw new SynchronizationNotFoundException("Synchronization does not exist. SyncId=" + syncId);
        }
    }

}
