/*
 * Implements the snow object lookups with JPA: a name search through a named query, and two column
 * reference lookups that share one batched JPQL query and differ only in which collection of the
 * snow object is joined. The public methods pick the collection field, and the private helper
 * splits the ids into batches of DEFAULT_BATCH_SIZE, runs one query per batch and groups the rows
 * by snow object id.
 */
package com.lordeTia.dao;

import com.lordeTia.domain.snow.SnowObjectEntity;
import com.lordeTia.dto.SnowColumnRef;

import jakarta.persistence.TypedQuery;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;
import org.springframework.util.Assert;

@Repository
public class SnowObjectJpaDao extends LordeTiaJpaBaseDao<SnowObjectEntity> implements SnowObjectDao {


    public SnowObjectJpaDao() {
        super(SnowObjectEntity.class);
    }


    @Override
    public List<SnowObjectEntity> findByName(String name) {
        TypedQuery<SnowObjectEntity> query = this.getEntityManager().createNamedQuery("SnowObjectEntity.findByName", SnowObjectEntity.class);
        query.setParameter("name", name);
        return query.getResultList();
    }

    @Override
    public Map<Long, List<SnowColumnRef>> findColumnRefs(Collection<Long> snowObjectIds) {
        return findColumnRefs(snowObjectIds, "columns");
    }

    @Override
    public Map<Long, List<SnowColumnRef>> findExcludedColumnRefs(Collection<Long> snowObjectIds) {
        return findColumnRefs(snowObjectIds, "excludedColumns");
    }

    private Map<Long, List<SnowColumnRef>> findColumnRefs(Collection<Long> snowObjectIds, String columnsFieldName) {
        // A null collection fails here with IllegalArgumentException, while an empty one skips the
        // loop and returns an empty map.
        Assert.notNull(snowObjectIds, "Snow object IDs cannot be null.");
        Map<Long, List<SnowColumnRef>> result = new LinkedHashMap<>();
        List<Long> uniqueIds = new ArrayList<>(snowObjectIds);
        int batchSize = DEFAULT_BATCH_SIZE;
        // With a batch size of 1000, for example, 2500 ids give the ranges 0–1000, 1000–2000 and
        // 2000–2500, the last one clipped by toIndex.
        for (int i = 0; i < uniqueIds.size(); i += batchSize) {
            int toIndex = Math.min(i + batchSize, uniqueIds.size());
            List<Long> idBatch = uniqueIds.subList(i, toIndex);
            TypedQuery<SnowColumnRef> query = this.getEntityManager().createQuery(
                    "SELECT new com.lordeTia.dto.SnowColumnRef(o.id, c.name, c.sysId) "
                            + "FROM snowObject o JOIN o." + columnsFieldName + " c "
                            + "WHERE o.id IN :ids ORDER BY o.id, c.id", SnowColumnRef.class);
            query.setParameter("ids", idBatch);
            for (SnowColumnRef columnRef : query.getResultList()) {
                // Objects with no joined columns get no key at all rather than an empty list, and
                // the LinkedHashMap keeps object ids in the order they first appear.
                result.computeIfAbsent(columnRef.snowObjectId(), ignored -> new ArrayList<>()).add(columnRef);
            }
        }
        return result;
    }
}
