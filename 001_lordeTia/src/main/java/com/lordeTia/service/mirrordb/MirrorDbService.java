/*
 * Defines the operations on mirror database records: lookups by id, type, name or sync, usage
 * counts, and creation and deletion. MirrorDbServiceImpl shows that these also keep each
 * database's configuration properties in step.
 */
package com.lordeTia.service.mirrordb;

import com.lordeTia.domain.database.EndpointType;
import com.lordeTia.domain.database.MirrorDbEntity;

import java.util.Collection;
import java.util.List;

public interface MirrorDbService {

    List<MirrorDbEntity> findAll();

    List<MirrorDbEntity> findByIds(Collection<Long> ids);

    List<MirrorDbEntity> findByType(EndpointType type);

    Long getUsageCount(Long databaseId);

    List<Long> findAllIds();

    List<Long> findAllIdsByType(EndpointType type);

    MirrorDbEntity findById(Long databaseId);

    Long findIdBySyncId(Long syncId);

    MirrorDbEntity findByName(String newName);

    /**
     * The implementation sums the rows removed per id, so ids that are not found add 0.
     */
    int deleteByIds(List<Long> ids);

    int deleteById(Long id);

    MirrorDbEntity create(String newAlias, EndpointType endpointType);

    /**
     * With a null id a new record is created; otherwise the existing one is renamed.
     */
    MirrorDbEntity createOrUpdate(Long databaseId, EndpointType endpointType, String newAlias);
}
