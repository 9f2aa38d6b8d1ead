/*
 * Answers mirror table queries through named queries. The existence check counts matches by table
 * name and mirror database id. The listing returns name and synchronization id pairs as DTOs.
 */
package com.lordeTia.dao;

import com.lordeTia.dao.dto.MirrorTableNameAndSyncId;
import com.lordeTia.domain.synchronization.MirrorTableEntity;
import com.lordeTia.mirrordb.config.MirrorDbInfo;

import jakarta.persistence.TypedQuery;

import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class MirrorTableJpaDao extends LordeTiaJpaBaseDao<MirrorTableEntity> implements MirrorTableDao {
    public MirrorTableJpaDao() {
        super(MirrorTableEntity.class);
    }

    @Override
    public boolean mirrorTableExists(String mirrorTableName, MirrorDbInfo mirrorDbInfo) {
        TypedQuery<Long> query = getEntityManager().createNamedQuery("MirrorTableEntity.countByNameAndDbId", Long.class);
        query.setParameter("name", mirrorTableName);
        // Only the id of the MirrorDbInfo takes part in the check, so the same name in another
        // database does not count.
        query.setParameter("mirrorDbId", mirrorDbInfo.id());
        // Any count above zero counts as existing; a count of 2 also returns true.
        return query.getSingleResult() > 0;
    }

    @Override
    public List<MirrorTableNameAndSyncId> loadAllMirrorTableNameAndSyncId() {
        TypedQuery<MirrorTableNameAndSyncId> query = getEntityManager().createNamedQuery("MirrorTableEntity.findAllNamesAndSyncId", MirrorTableNameAndSyncId.class);
        return query.getResultList();
    }
}
