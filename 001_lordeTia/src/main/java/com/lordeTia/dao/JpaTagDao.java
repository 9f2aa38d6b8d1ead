/*
 * Reads tag entities. The full list comes back sorted by name through a criteria query. A lookup
 * by name returns one tag or null, and a lookup by synchronization id returns the tags a named
 * query links to that id.
 */
package com.lordeTia.dao;

import com.lordeTia.domain.synchronization.TagEntity;
import com.lordeTia.domain.synchronization.TagEntity_;

import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.Query;
import jakarta.persistence.TypedQuery;
import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.CriteriaQuery;
import jakarta.persistence.criteria.Order;
import jakarta.persistence.criteria.Root;

import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class JpaTagDao extends LordeTiaJpaBaseDao<TagEntity> implements TagDao {
    public JpaTagDao() {
        super(TagEntity.class);
    }

    @Override
    public List<TagEntity> loadAll() {
        EntityManager entityManager = getEntityManager();
        CriteriaBuilder criteriaBuilder = entityManager.getCriteriaBuilder();
        CriteriaQuery<TagEntity> query = criteriaBuilder.createQuery(TagEntity.class);
        Root<TagEntity> root = query.from(TagEntity.class);
        // Sorts ascending on the metamodel name attribute, so callers get tags in alphabetical
        // order and not in insertion or id order.
        query.orderBy(criteriaBuilder.asc(root.get(TagEntity_.name)));
        return entityManager.createQuery(query).getResultList();
    }

    @Override
    public TagEntity findByName(String name) {
        try {
            Query query = getEntityManager().createNamedQuery("TagEntity.findByName");
            query.setParameter("name", name);
            // getSingleResult also throws if several tags share the name; only the no-result case
            // is caught here.
            return (TagEntity) query.getSingleResult();
        } catch (NoResultException ex) {
            return null;
        }
    }

    @Override
    public List<TagEntity> findBySyncId(Long id) {
        // No match gives an empty list, not null.
        TypedQuery<TagEntity> query = getEntityManager().createNamedQuery("TagEntity.findBySyncId", TagEntity.class);
        query.setParameter("id", id);
        return query.getResultList();
    }
}
