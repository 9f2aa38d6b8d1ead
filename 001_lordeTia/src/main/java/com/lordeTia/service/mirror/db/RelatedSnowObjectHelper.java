package com.lordeTia.service.mirror.db;

import com.lordeTia.dao.conditions.Conditions;
import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.domain.snow.SnowObjectEntity;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.mirrordb.MirrorDatabaseService;
import com.lordeTia.mirrordb.MirrorDatabases;
import com.lordeTia.service.SnowObjectService;
import com.lordeTia.service.synchronization.SynchronizationService;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.UnaryOperator;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Picks among snow objects sharing a name by allowed type, priority type and user query. It can
 * optionally require a matching row in the candidate's mirror table.
 */
@Component
public class RelatedSnowObjectHelper {

    private final SnowObjectService snowObjectService;
    private final MirrorDatabases mirrorDatabases;
    private final SynchronizationService synchronizationService;

    @Autowired
    public RelatedSnowObjectHelper(SnowObjectService snowObjectService, MirrorDatabases mirrorDatabases, SynchronizationService synchronizationService) {
        this.snowObjectService = snowObjectService;
        this.mirrorDatabases = mirrorDatabases;
        this.synchronizationService = synchronizationService;
    }

    /**
     * Finds related SnowObjectEntity for given snowObjectName, filterTypes and getPriorityTypeFunction.
     * There may be more than one SnowObjectEntity with given snowObjectName. In such case, highest priority wins.
     * Priority is based on getPriorityTypeFunction given as a parameter.
     *
     * @param snowObjectName          name of SnowObjectEntity to be found
     * @param type                    type of SnowObjectEntity to be found
     * @param filterTypes             filters only allowed types
     * @param getPriorityTypeFunction returns type to be used for given snowObjectName (there may me several versions of Meta and/or UQ. This parameter decides which type will be used).
     * @param valuePresenceCheck      [optional] filter to restrict to be sure that particular data is present in data in given meta/uq SnowObjectEntity before determining it to be related.
     * @return SnowObjectEntity for given snowObjectName with highest priority
     */
    public Optional<SnowObjectEntity> getRelatedSnowObjectEntity(String snowObjectName, SnowEntityDefinitionType type, Set<SnowEntityDefinitionType> filterTypes, UnaryOperator<SnowEntityDefinitionType> getPriorityTypeFunction, Conditions valuePresenceCheck) {

        List<SnowObjectEntity> snowObjectEntityList = snowObjectService.findByName(snowObjectName);
        return getRelatedSnowObjectEntity(snowObjectEntityList, type, filterTypes, getPriorityTypeFunction, valuePresenceCheck);
    }

    /**
     * Finds related SnowObjectEntity for given snowObjectEntityList, filterTypes and getPriorityTypeFunction.
     * There may be more than one SnowObjectEntity with given snowObjectName. In such case, highest priority wins.
     * Priority is based on getPriorityTypeFunction given as a parameter.
     *
     * @param snowObjectEntityList    SnowObjectEntities to be filtered
     * @param type                    type of SnowObjectEntity to be found
     * @param filterTypes             filters only allowed types
     * @param getPriorityTypeFunction returns type to be used for given snowObjectName (there may me several versions of Meta and/or UQ. This parameter decides which type will be used).
     * @param valuePresenceCheck      [optional] filter to restrict to be sure that particular data is present in data in given meta/uq SnowObjectEntity before determining it to be related.
     * @return SnowObjectEntity for given snowObjectName with highest priority
     */
    public Optional<SnowObjectEntity> getRelatedSnowObjectEntity(List<SnowObjectEntity> snowObjectEntityList, SnowEntityDefinitionType type, Set<SnowEntityDefinitionType> filterTypes, UnaryOperator<SnowEntityDefinitionType> getPriorityTypeFunction, Conditions valuePresenceCheck) {

        return streamRelatedSnowObjectEntities(snowObjectEntityList, type, filterTypes, getPriorityTypeFunction, valuePresenceCheck).findFirst();
    }

    /**
     * Find related SnowObjectEntities for given snowObjectName, filterTypes and getPriorityTypeFunction.
     * Returning stream is ordered by priority. SnowObjectEntity with highest priority is first and so on.
     * Priority is based on getPriorityTypeFunction given as a parameter.
     *
     * @param snowObjectName          name of SnowObjectEntity to be found
     * @param type                    type of SnowObjectEntity to be found
     * @param filterTypes             filters only allowed types
     * @param getPriorityTypeFunction returns type to be used for given snowObjectName (there may me several versions of Meta and/or UQ. This parameter decides which type will be used).
     * @param valuePresenceCheck      [optional] filter to restrict to be sure that particular data is present in data in given meta/uq SnowObjectEntity before determining it to be related.
     * @return Stream of SnowObjectEntities in priority order for given snowObjectName
     */
    public Stream<SnowObjectEntity> streamRelatedSnowObjectEntities(String snowObjectName, SnowEntityDefinitionType type, Set<SnowEntityDefinitionType> filterTypes, UnaryOperator<SnowEntityDefinitionType> getPriorityTypeFunction, Conditions valuePresenceCheck) {

        List<SnowObjectEntity> snowObjectEntityList = snowObjectService.findByName(snowObjectName);
        return streamRelatedSnowObjectEntities(snowObjectEntityList, type, filterTypes, getPriorityTypeFunction, valuePresenceCheck);
    }

    private Stream<SnowObjectEntity> streamRelatedSnowObjectEntities(List<SnowObjectEntity> snowObjectEntityList, SnowEntityDefinitionType type, Set<SnowEntityDefinitionType> filterTypes, UnaryOperator<SnowEntityDefinitionType> getPriorityTypeFunction, Conditions valuePresenceCheck) {

        // Ordering: priority type first, then an empty user query, then user query text. The
        // filter comes after the sort, so with findFirst the mirror databases are queried in that
        // order and querying stops at the first match. Example: priority type P and [A(Q,""),
        // B(P,"x"), C(P,"")] gives C, B, A.
        SnowEntityDefinitionType priorityType = getPriorityTypeFunction.apply(type);
        return filterByTypes(snowObjectEntityList, filterTypes)
                .sorted(priorityTypeFirst(priorityType)
                        .thenComparing(emptyUserQueryFirst()))
                .filter(snowObjectEntity -> valuePresentInFoundTable(snowObjectEntity, valuePresenceCheck));
    }

    /**
     * Finds related SnowObjectEntities for given snowObjectEntityList, filterTypes and getPriorityTypeFunction.
     * Priority is based on getPriorityTypeFunction given as a parameter.
     *
     * @param snowObjectEntityList    SnowObjectEntities to be filtered
     * @param type                    type of SnowObjectEntity to be found
     * @param filterTypes             filters only allowed types
     * @param getPriorityTypeFunction returns type to be used for given snowObjectName (there may me several versions of Meta and/or UQ. This parameter decides which type will be used).
     * @return SnowObjectEntities of the priority type, or all filtered SnowObjectEntities if none has the priority type
     */
    public List<SnowObjectEntity> getRelatedSnowObjectEntities(List<SnowObjectEntity> snowObjectEntityList, SnowEntityDefinitionType type, Set<SnowEntityDefinitionType> filterTypes, UnaryOperator<SnowEntityDefinitionType> getPriorityTypeFunction) {

        // Unlike the stream variant, this does no row check, and the priority type narrows the
        // result instead of ordering it. An empty input gives an empty list.
        SnowEntityDefinitionType priorityType = getPriorityTypeFunction.apply(type);
        List<SnowObjectEntity> entities = filterByTypes(snowObjectEntityList, filterTypes)
                .sorted(emptyUserQueryFirst())
                .toList();

        List<SnowObjectEntity> priorityTypeEntities = entities.stream()
                .filter(snowObjectEntity -> priorityType.equals(snowObjectEntity.getType()))
                .toList();

        return priorityTypeEntities.isEmpty() ? entities : priorityTypeEntities;
    }

    private Stream<SnowObjectEntity> filterByTypes(List<SnowObjectEntity> snowObjectEntityList, Set<SnowEntityDefinitionType> filterTypes) {
        // Only types in filterTypes survive. An empty set yields nothing.
        return snowObjectEntityList.stream()
                .filter(snowObjectEntity -> filterTypes.contains(snowObjectEntity.getType()));
    }

    /**
     * Check whether data of given snowObjectEntity's mirror table contains row which is satisfied by conditions given in param 'valuePresenceCheck'
     *
     * @param snowObjectEntity   snowObjectEntity to check
     * @param valuePresenceCheck Condition to be matched in data
     * @return true if 'valuePresenceCheck' is satisfied, false otherwise
     */
    private boolean valuePresentInFoundTable(SnowObjectEntity snowObjectEntity, Conditions valuePresenceCheck) {

        // A null or empty condition accepts every entity without touching any mirror database.
        if (valuePresenceCheck == null || valuePresenceCheck.isEmpty()) {
            return true;
        }

        SynchronizationEntity sync = synchronizationService.findBySnowObjectId(snowObjectEntity.getId());
        // Both a mirror database and a priority mirror database must be assigned. The row is
        // looked up only in the priority one.
        if (sync == null || sync.getMirrorDbId() == null) {
            // there is no synchronization or it has no mirror database assigned
            return false;
        }

        if (sync.getMirrorDbPriorityId() == null) {
            // no priority mirror database to look into
            return false;
        }

        MirrorDatabaseService mirrorDatabaseService = mirrorDatabases.findByMirrorDbId(sync.getMirrorDbPriorityId()).getMirrorDatabaseService();
        return mirrorDatabaseService.rowExists(sync.getMirrorTableName(), valuePresenceCheck);
    }

    /**
     * Returns Comparator to sort SnowObjectEntities in a way that SnowObjectEntity with priority type is first
     *
     * @param priorityType type with highest priority
     */
    private Comparator<SnowObjectEntity> priorityTypeFirst(SnowEntityDefinitionType priorityType) {
        // Boolean order puts false before true, so negating the match places entities of the
        // priority type first.
        return Comparator.comparing(snowObjectEntity -> !priorityType.equals(snowObjectEntity.getType()));
    }

    /**
     * Returns Comparator to sort SnowObjectEntities in a way that SnowObjectEntities without userQuery are first
     */
    private Comparator<SnowObjectEntity> emptyUserQueryFirst() {
        // Entities with an empty user query sort first; the rest follow natural String order. The
        // user query entity and its query must be non-null.
        return Comparator.comparing((SnowObjectEntity snowObjectEntity) -> !snowObjectEntity.getUserQueryEntity().getUserQuery().isEmpty()).thenComparing(snowObjectEntity -> snowObjectEntity.getUserQueryEntity().getUserQuery());
    }
}
