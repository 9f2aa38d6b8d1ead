/*
 * Declares the generic data access shared by Long-keyed entity DAOs: finders by query with
 * positional or named parameters, by page or PageInfo, by id or ids and by filter, plus persist,
 * update, remove, counts and bulk deletes. Sub-interfaces add entity-specific finders, and JPA
 * implementations build their own queries on getEntityManager, as SnowObjectJpaDao and
 * StatsCountJpaDao do.
 */
package com.lordeTia.dao;

import com.aspectworks.awf.domain.Entity;
import com.aspectworks.awf.page.Page;
import com.aspectworks.awf.page.PageInfo;
import com.lordeTia.dao.filter.LordeTiaFilter;
import com.lordeTia.domain.CommonEntity;

import jakarta.persistence.EntityManager;
import jakarta.persistence.criteria.CriteriaQuery;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Base contract for DAOs of entities keyed by Long ids; the JPA DAOs here implement it by
 * extending LordeTiaJpaBaseDao with their entity class.
 */
public interface LordeTiaBaseDao<T extends Entity<Long>> {

    EntityManager getEntityManager();

    CriteriaQuery<T> getQuery();

    List<T> find(final String query, final Object... params);

    List<T> find(final String query, final Map<String, Object> params);

    List<T> find(final Long daoPage, final int limit);

    List<T> find(final String query, final Map<String, Object> params, PageInfo pageInfo);

    /**
     * StatsCountJpaDao passes a named query name as the query here and relies on a null return
     * when no row matches, which is how its upsert decides between creating and updating a count.
     */
    T findSingleResultOrNullByQuery(final String query, final Map<String, Object> params);

    T findSingleResult(final String query, final Map<String, Object> params);

    T findById(Long id);

    List<T> findByIds(Collection<Long> ids);

    Page<T> findByFilter(final LordeTiaFilter filter);

    List<T> findListByFilter(final LordeTiaFilter filter);

    List<T> loadAll();

    List<Long> findAllIds();

    Long persist(final T entity);

    T update(final T entity);

    void remove(final T entity);

    Long getCount();

    Long getCount(LordeTiaFilter filter);

    <U extends CommonEntity> int deleteByIds(List<Long> ids, Class<U> entityClazz);

    <U extends CommonEntity> int deleteByIds(List<Long> ids, Class<U> entityClazz, int batchSize);

    long deleteInBatches(String namedQuery, Consumer<Runnable> runnableWrapper);

    long selectIdsAndDeleteInBatches(String namedQuery, int readBatchSize, int deleteBatchSize, Consumer<Runnable> readWrapper, Consumer<Runnable> deleteWrapper);

}
