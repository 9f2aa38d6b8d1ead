package com.lordeTia.util.jpa;

import com.lordeTia.domain.CommonEntity;

import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.TypedQuery;
import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.CriteriaQuery;
import jakarta.persistence.criteria.Root;
import jakarta.persistence.metamodel.SingularAttribute;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Utility methods for jpa CriteriaQuery
 */
public class JpaUtils {

    private JpaUtils() {
    }

    /**
     * Loads every row of the entity type into memory with no ordering, so the list order depends
     * on the database.
     */
    public static <T> List<T> loadAll(EntityManager entityManager, Class<T> clazz) {
        CriteriaQuery<T> query = entityManager.getCriteriaBuilder().createQuery(clazz);
        Root<T> root = query.from(clazz);
        query.select(root);
        return entityManager.createQuery(query).getResultList();
    }

    /**
     * Removes one entity at a time through the EntityManager, so cascades and lifecycle callbacks
     * run, unlike a bulk delete. Returns how many were loaded.
     */
    public static <T> int removeAll(EntityManager entityManager, Class<T> clazz) {
        List<T> entities = loadAll(entityManager, clazz);
        return removeAll(entityManager, entities, clazz);
    }

    /**
     * The entities must be managed in this persistence context. The returned size counts scheduled
     * removals; the rows are only deleted at flush or commit.
     */
    public static <T> int removeAll(EntityManager entityManager, List<T> entities, Class<T> clazz) {
        entities.forEach(entityManager::remove);
        return entities.size();
    }

    /**
     * Ids that match no row are skipped: for ids {1, 2, 99} with no entity 99, this returns 2.
     */
    public static <T, PK> int removeByIds(EntityManager entityManager, Class<T> clazz, Collection<PK> ids,
                                          SingularAttribute<T, PK> idAttribute) {
        List<T> entities = loadByIds(entityManager, clazz, ids, idAttribute);
        return removeAll(entityManager, entities, clazz);
    }

    /**
     * Finds entities ordered by id, selecting those with id greater than or equal to fromId
     *
     * @param entityManager entity manager to use for the request
     * @param fromId        lowest id
     * @param count         max number of entities to load
     * @param clazz         type of the entity to read
     * @return the list of entities
     */
    public static <T extends CommonEntity> List<T> findFromId(EntityManager entityManager, Class<T> clazz, Long fromId,
                                                              int count) {
        CriteriaBuilder cb = entityManager.getCriteriaBuilder();
        CriteriaQuery<T> criteriaQuery = cb.createQuery(clazz);
        Root<T> root = criteriaQuery.from(clazz);
        // Sorting before the limit makes the window predictable. With fromId 500 and count 100, it
        // returns the 100 lowest ids from 500 up. The bound is inclusive, so a following call must
        // start at the last id + 1. This relies on the entity attribute being named "id".
        criteriaQuery.orderBy(cb.asc(root.get("id")));
        criteriaQuery.where(cb.greaterThanOrEqualTo(root.get("id"), fromId));
        TypedQuery<T> typedQuery = entityManager.createQuery(criteriaQuery);
        // A negative count makes setMaxResults throw IllegalArgumentException.
        typedQuery.setMaxResults(count);
        return typedQuery.getResultList();
    }

    public static <T, PK> List<T> loadByIds(EntityManager entityManager, Class<T> clazz, Collection<PK> ids,
                                            SingularAttribute<T, PK> idAttribute) {
        // An empty IN list is not valid SQL on many databases, so null or empty ids return a new
        // mutable empty list without querying. Duplicate ids still yield each entity once.
        if (ids == null || ids.isEmpty()) {
            return new ArrayList<>(0);
        }
        CriteriaBuilder criteriaBuilder = entityManager.getCriteriaBuilder();
        CriteriaQuery<T> query = criteriaBuilder.createQuery(clazz);
        Root<T> entity = query.from(clazz);
        query.select(entity);
        query.where(entity.get(idAttribute).in(ids));
        return entityManager.createQuery(query).getResultList();
    }

    public static <T, PK> T loadById(EntityManager entityManager, Class<T> clazz, PK id,
                                     SingularAttribute<T, PK> idAttribute) {
        // A null id returns null without a database call.
        if (id == null) {
            return null;
        }
        CriteriaBuilder criteriaBuilder = entityManager.getCriteriaBuilder();
        CriteriaQuery<T> query = criteriaBuilder.createQuery(clazz);
        Root<T> entity = query.from(clazz);
        query.select(entity);
        query.where(criteriaBuilder.equal(entity.get(idAttribute), id));
        // Only "no row" maps to null. If idAttribute is not unique, NonUniqueResultException
        // propagates.
        try {
            return entityManager.createQuery(query).getSingleResult();
        } catch (NoResultException e) {
            return null;
        }
    }

    /**
     * Counts the total number of rows the specified table contains.
     *
     * @param entityManager entity manager to use
     * @param clazz         The entity type for the table to query
     * @return Number of rows in the table.
     */
    public static <T> Long count(EntityManager entityManager, Class<T> clazz) {
        CriteriaBuilder cb = entityManager.getCriteriaBuilder();
        CriteriaQuery<Long> criteriaQuery = cb.createQuery(Long.class);
        Root<T> root = criteriaQuery.from(clazz);
        criteriaQuery.select(cb.count(root));
        // COUNT always yields exactly one row, so an empty table gives 0, not null.
        return entityManager.createQuery(criteriaQuery).getSingleResult();
    }

    /**
     * Fetch a single database table entry defined in the specified named query.
     *
     * @param entityManager entity manager to use for the request
     * @param clazz         type of the entry
     * @param queryName     The name of the named query
     * @param params        Named parameters - parameter name is the key, value is the parameter value
     * @param <T>           Type of the searched entry
     * @return Single entry or <code>null</code> if none found
     */
    public static <T> T findSingleUsingNamedQuery(EntityManager entityManager, Class<T> clazz, String queryName,
                                                  Map<String, Object> params) {
        // Only NoResultException is caught. An unknown query name or parameter, or more than one
        // result, still throws. params must not be null.
        try {
            TypedQuery<T> typedQuery = entityManager.createNamedQuery(queryName, clazz);
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                typedQuery.setParameter(entry.getKey(), entry.getValue());
            }
            return typedQuery.getSingleResult();
        } catch (NoResultException ex) {
            return null;
        }
    }

    /**
     * Fetch list of database table entries defined in the specified named query.
     *
     * @param entityManager entity manager to use for the request
     * @param clazz         type of the entry
     * @param queryName     The name of the named query
     * @param params        Named parameters - parameter name is the key, value is the parameter value
     * @param <T>           Type of the searched entry
     * @return List of found entries
     */
    public static <T> List<T> findUsingNamedQuery(EntityManager entityManager, Class<T> clazz, String queryName,
                                                  Map<String, Object> params) {
        // params must not be null; pass an empty map for a query without parameters.
        TypedQuery<T> typedQuery = entityManager.createNamedQuery(queryName, clazz);
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            typedQuery.setParameter(entry.getKey(), entry.getValue());
        }
        return typedQuery.getResultList();
    }
}
