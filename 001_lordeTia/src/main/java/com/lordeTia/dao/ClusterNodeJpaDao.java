/*
 * Finds a cluster node by its cluster node id with a typed named query and returns null when none
 * exists.
 */
package com.lordeTia.dao;

import com.lordeTia.domain.cluster.ClusterNodeEntity;

import jakarta.persistence.NoResultException;
import jakarta.persistence.TypedQuery;

import org.springframework.stereotype.Repository;

@Repository
public class ClusterNodeJpaDao extends LordeTiaJpaBaseDao<ClusterNodeEntity> implements ClusterNodeDao {
    public ClusterNodeJpaDao() {
        super(ClusterNodeEntity.class);
    }

    @Override
    public ClusterNodeEntity findByClusterNodeId(String clusterNodeId) {
        try {
            TypedQuery<ClusterNodeEntity> typedQuery = getEntityManager().createNamedQuery("clusterNode.clusterNodeId", ClusterNodeEntity.class);
            typedQuery.setParameter("clusterNodeId", clusterNodeId);
            return typedQuery.getSingleResult();
        } catch (NoResultException ex) {
            return null;
        }
    }
}
