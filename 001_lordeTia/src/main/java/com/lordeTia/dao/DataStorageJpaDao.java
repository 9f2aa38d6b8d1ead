/*
 * Reads and writes the payload of dataStorage rows that activityLog rows point to. Each query uses
 * the dataAsString column when config.db.type is h2 and the data column for any other value. The
 * two load methods differ only in the activityLog association they join on, activityState or
 * resumeState, and both return null when nothing matches. The batch-delete method repeatedly
 * fetches up to 10,000 ids from a named query for one synchronization id and deletes them through
 * the base class, running each read and each delete inside a wrapper the caller supplies.
 */
package com.lordeTia.dao;

import com.lordeTia.domain.activity.DataStorageEntity;
import com.lordeTia.domain.synchronization.SynchronizationEntity;

import jakarta.persistence.NoResultException;
import jakarta.persistence.Query;
import jakarta.persistence.TypedQuery;

import java.util.List;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Repository;

@Repository
public class DataStorageJpaDao extends LordeTiaJpaBaseDao<DataStorageEntity> implements DataStorageDao {
    private final Logger logger = LoggerFactory.getLogger(getClass());

    private static final Class<DataStorageEntity> entityClass = DataStorageEntity.class;

    /**
     * Injected from configuration and read by isEmbeddedDb on every query, so it must be set
     * before any method here runs.
     */
    @Value("${config.db.type}")
    protected String configurationDbType;

    public DataStorageJpaDao() {
        super(entityClass);
    }

    @Override
    public String loadActivityDataByActivityLogId(Long activityLogId) {
        TypedQuery<String> query;
        // The same branch appears in all three payload methods, so a change to the column choice
        // must be made in each of them.
        if (isEmbeddedDb()) {
            query = getEntityManager().createQuery(
                    "SELECT ds.dataAsString FROM activityLog al JOIN dataStorage ds ON al.activityState = ds AND al.id = :activityLogId",
                    String.class);
        } else {
            query = getEntityManager().createQuery(
                    "SELECT ds.data FROM activityLog al JOIN dataStorage ds ON al.activityState = ds AND al.id = :activityLogId",
                    String.class);
        }
        query.setParameter("activityLogId", activityLogId);
        try {
            return query.getSingleResult();
        } catch (NoResultException e) {
            return null;
        }
    }

    @Override
    public String loadResumeDataByActivityLogId(Long activityLogId) {
        TypedQuery<String> query;
        if (isEmbeddedDb()) {
            query = getEntityManager().createQuery(
                    "SELECT ds.dataAsString FROM activityLog al JOIN dataStorage ds ON al.resumeState = ds AND al.id = :activityLogId",
                    String.class);
        } else {
            query = getEntityManager().createQuery(
                    "SELECT ds.data FROM activityLog al JOIN dataStorage ds ON al.resumeState = ds AND al.id = :activityLogId",
                    String.class);
        }
        query.setParameter("activityLogId", activityLogId);
        try {
            return query.getSingleResult();
        } catch (NoResultException e) {
            return null;
        }
    }


    @Override
    public void updateData(Long dataStorageId, String data) {
        Query query;
        if (isEmbeddedDb()) {
            query = getEntityManager().createQuery("UPDATE dataStorage ds SET ds.dataAsString = :data WHERE ds.id = :id");
        } else {
            query = getEntityManager().createQuery("UPDATE dataStorage ds SET ds.data = :data WHERE ds.id = :id");
        }
        query.setParameter("id", dataStorageId);
        query.setParameter("data", data);
        query.executeUpdate();
    }

    private boolean isEmbeddedDb() {
        // The comparison ignores case, so "H2" and "h2" both select dataAsString; a null or any
        // other value selects data.
        return "h2".equalsIgnoreCase(configurationDbType);
    }

    @Override
    public long selectIdsBySyncIdAndDeleteInBatches(Long syncId, String selectQueryName, int deleteBatchSize, Consumer<Runnable> readBatchWrapper, Consumer<Runnable> deleteBatchWrapper) {
        // The counters and the id list sit in holders because the lambdas below may only capture
        // effectively final variables, yet they must write results back to this loop.
        ValueHolder<Long> deleted = new ValueHolder<>(0L);
        ValueHolder<Long> batchNumber = new ValueHolder<>(0L);
        ValueHolder<List<Long>> ids = new ValueHolder<>(List.of());
        do {
            batchNumber.value++;
            readBatchWrapper.accept(() -> {
                logger.info("Removing data from {}. Batch: {}]", SynchronizationEntity.class.getSimpleName(), batchNumber.value);
                TypedQuery<Long> selectNamedQuery = getEntityManager().createNamedQuery(selectQueryName, Long.class);
                selectNamedQuery.setParameter("syncId", syncId);
                // Caps one read at 10,000 ids; deleteBatchSize then splits those ids further
                // inside deleteByIds.
                selectNamedQuery.setMaxResults(10_000);
                ids.value = selectNamedQuery.getResultList();
            });
            deleteBatchWrapper.accept(() -> {
                // An empty read still runs the delete wrapper, but it skips the delete call.
                if (!ids.value.isEmpty()) {
                    deleted.value += deleteByIds(ids.value, entityClass, deleteBatchSize);
                }
            });
        } while (!ids.value.isEmpty());
        return deleted.value;
    }

}
