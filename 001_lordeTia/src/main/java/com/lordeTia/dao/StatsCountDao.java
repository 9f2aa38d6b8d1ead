/*
 * Adds stats count lookups by type, as entities or plain numbers with an optional row limit, plus
 * removal by type and the upsert and delete of one mirror table's count.
 */
package com.lordeTia.dao;

import com.lordeTia.domain.stats.StatsCountEntity;
import com.lordeTia.domain.stats.StatsCountType;

import java.util.List;

public interface StatsCountDao extends LordeTiaBaseDao<StatsCountEntity> {

    List<StatsCountEntity> findByType(StatsCountType type);

    List<StatsCountEntity> findByType(StatsCountType type, Integer limit);

    void removeAllByType(StatsCountType type);

    List<Long> findNumbersByType(StatsCountType type, Integer limit);

    List<Long> findBiggestMirrorTablesCounts(Integer limit);

    void upsertMirrorTableCount(Long mirrorTableId, Long count);

    void deleteCountsByReferenceId(Long mirrorTableId);
}
