/*
 * Reads mirror database entities, almost all through named queries defined on the entity. The
 * single-result lookups return null when nothing matches. loadAll puts the default database first
 * and then sorts by id, so callers can take the first element as the default when one exists.
 */
package com.lordeTia.dao;

import com.lordeTia.domain.database.EndpointType;
import com.lordeTia.domain.database.MirrorDbEntity;
import com.lordeTia.domain.database.MirrorDbEntity_;

import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.TypedQuery;
import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.CriteriaQuery;
import jakarta.persistence.criteria.Order;
import jakarta.persistence.criteria.Root;

import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class MirrorDbJpaDao extends LordeTiaJpaBaseDao<MirrorDbEntity> implements MirrorDbDao {
    public MirrorDbJpaDao() {
        super(MirrorDbEntity.class);
    }

    @Override
    public MirrorDbEntity findDefault() {
        try {
            TypedQuery<MirrorDbEntity> query = getEntityManager().createNamedQuery("MirrorDbEntity.findDefault", MirrorDbEntity.class);
            // Any exception other than a missing row, such as several rows flagged as default,
            // propagates to the caller.
            return query.getSingleResult();
        } catch (NoResultException ex) {
            return null;
        }
    }

    @Override
    public List<MirrorDbEntity> findNonDefault() {
        TypedQuery<MirrorDbEntity> query = getEntityManager().createNamedQuery("MirrorDbEntity.findAllNonDefault", MirrorDbEntity.class);
        return query.getResultList();
    }

    @Override
    public List<Long> findAllIdsByType(EndpointType type) {
        try {
            TypedQuery<Long> query = getEntityManager().createNamedQuery("MirrorDbEntity.findIdsByType", Long.class);
            query.setParameter("type", type);
            // The result is the list from the named query; no match yields an empty list.
            return query.getResultList();
        } catch (NoResultException ex) {
            return null;
        }
    }

    @Override
    public Long findIdBySyncId(Long syncId) {
        try {
            TypedQuery<Long> query = getEntityManager().createNamedQuery("MirrorDbEntity.findIdBySyncId", Long.class);
            // The parameter name is "id" even though it carries a synchronization id, so it must
            // match the named query as written.
            query.setParameter("id", syncId);
            return query.getSingleResult();
        } catch (NoResultException ex) {
            return null;
        }
    }

    @Override
    public MirrorDbEntity findByName(String name) {
        try {
            TypedQuery<MirrorDbEntity> query = getEntityManager().createNamedQuery("MirrorDbEntity.findByName", MirrorDbEntity.class);
            query.setParameter("name", name);
            return query.getSingleResult();
        } catch (NoResultException ex) {
            return null;
        }
    }

    @Override
    public List<MirrorDbEntity> findByType(EndpointType type) {
        TypedQuery<MirrorDbEntity> query = getEntityManager().createNamedQuery("MirrorDbEntity.findByType", MirrorDbEntity.class);
        query.setParameter("type", type);
        return query.getResultList();
    }

    @Override
    public Long getUsageCount(Long id) {
        // The count query returns a single Long, even when the value is zero, so no
        // NoResultException handling is needed here.
        TypedQuery<Long> query = getEntityManager().createNamedQuery("MirrorDbEntity.usageCountById", Long.class);
        query.setParameter("id", id);
        return query.getSingleResult();
    }

    @Override
    public List<MirrorDbEntity> loadAll() {
        EntityManager entityManager = getEntityManager();
        CriteriaBuilder criteriaBuilder = entityManager.getCriteriaBuilder();
        CriteriaQuery<MirrorDbEntity> query = criteriaBuilder.createQuery(MirrorDbEntity.class);
        Root<MirrorDbEntity> root = query.from(MirrorDbEntity.class);
        // Sorting the default flag in descending order puts true ahead of false. For example, rows
        // with id 1, id 2 and a default row with id 3 come back in the order 3, 1, 2.
        Order defaultFirstOrder = criteriaBuilder.desc(root.get(MirrorDbEntity_.isDefaultDatabase));
        Order idOrder = criteriaBuilder.asc(root.get(MirrorDbEntity_.id));
        query.orderBy(defaultFirstOrder, idOrder);
        return entityManager.createQuery(query).getResultList();
    }
}
