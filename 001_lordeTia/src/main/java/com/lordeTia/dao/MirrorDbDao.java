/*
 * Contract for reading mirror database entities by default flag, endpoint type, name or
 * synchronization, and for counting how often one is used.
 */
package com.lordeTia.dao;

import com.lordeTia.domain.database.EndpointType;
import com.lordeTia.domain.database.MirrorDbEntity;

import java.util.List;

public interface MirrorDbDao extends LordeTiaBaseDao<MirrorDbEntity> {
    MirrorDbEntity findDefault();

    List<Long> findAllIdsByType(EndpointType type);

    Long findIdBySyncId(Long id);

    MirrorDbEntity findByName(String name);

    List<MirrorDbEntity> findByType(EndpointType type);

    List<MirrorDbEntity> findNonDefault();

    Long getUsageCount(Long id);
}
