/*
 * Copies JPA entities from an H2 database into a new database through two entity managers, each
 * paired with its own transactional executor: H2 reads run in the H2 executor, and deletes,
 * persists, merges and copies run in the other. loadAndCopyInBatches pages through H2 by entity id
 * and copies each page one entity per transaction with Hibernate replicate, which keeps existing
 * ids. For a SynchronizationEntity the scheduler references are detached before replicate, then
 * replicated and set back afterwards in the same transaction. The count methods let callers
 * compare both sides.
 */
package com.lordeTia.h2migration.impl;

import com.lordeTia.domain.CommonEntity;
import com.lordeTia.domain.synchronization.SchedulerEntity;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.h2migration.impl.logging.LoggingEntityManager;
import com.lordeTia.h2migration.impl.logging.LoggingSupport;
import com.lordeTia.util.jpa.JpaUtils;
import com.lordeTia.util.spring.transactions.TransactionalCallbackExecutor;

import jakarta.persistence.EntityManager;
import jakarta.persistence.metamodel.SingularAttribute;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import org.hibernate.ReplicationMode;
import org.hibernate.Session;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MigrationTool {

    private final Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * Entity manager of the new database; every write here goes through it inside
     * transactionalCallbackExecutor.
     */
    private final EntityManager entityManager;
    /**
     * Entity manager of the H2 source; it is only read, inside transactionalCallbackExecutorH2.
     */
    private final EntityManager h2EntityManager;
    private final TransactionalCallbackExecutor transactionalCallbackExecutor;
    private final TransactionalCallbackExecutor transactionalCallbackExecutorH2;

    public MigrationTool(EntityManager entityManager, EntityManager h2EntityManager, TransactionalCallbackExecutor transactionalCallbackExecutor, TransactionalCallbackExecutor transactionalCallbackExecutorH2) {
        this.entityManager = entityManager;
        this.h2EntityManager = h2EntityManager;
        this.transactionalCallbackExecutor = transactionalCallbackExecutor;
        this.transactionalCallbackExecutorH2 = transactionalCallbackExecutorH2;
    }

    /**
     * Loads the whole table into one list in a single H2 transaction, unlike loadAndCopyInBatches,
     * which pages.
     */
    public <T> List<T> loadAllFromH2(Class<T> clazz) {
        logger.info("Loading all '{}' entities from H2.", clazz.getSimpleName());
        List<T> entities = transactionalCallbackExecutorH2.queryInTransaction(() -> {
            return JpaUtils.loadAll(h2EntityManager, clazz);
        });
        logger.info("Entities loaded. Count = {}", entities.size());
        return entities;
    }

    public <T> void deleteAllFromNewDB(Class<T> clazz) {
        logger.info("Deleting entities from the new database.");
        transactionalCallbackExecutor.runInTransaction(() -> {
            // Wrapping makes each remove called on the wrapper log the removed entity through
            // LoggingSupport.
            EntityManager loggingEntityManager = new LoggingEntityManager(entityManager, logger);
            int deletedCount = JpaUtils.removeAll(loggingEntityManager, clazz);
            logger.info("[OK] Entities deleted: {}", deletedCount);
        });
    }

    public <T, PK> void deleteByIdsFromNewDB(Collection<PK> ids, Class<T> clazz, SingularAttribute<T, PK> idAttribute) {
        logger.info("Deleting entities from the new database. Count={}", ids.size());
        transactionalCallbackExecutor.runInTransaction(() -> {
            EntityManager loggingEntityManager = new LoggingEntityManager(entityManager, logger);
            int deletedCount = JpaUtils.removeByIds(loggingEntityManager, clazz, ids, idAttribute);
            logger.info("[OK] Entities deleted: {}", deletedCount);
        });
    }

    /**
     * Persists in a new transaction of its own on the new database.
     */
    public <T> void persist(T entity, Class<T> entityClass) {
        transactionalCallbackExecutor.runInTransaction(() -> {
            entityManager.persist(entity);
        });
    }

    /**
     * Returns the instance merge yields, which under JPA is the managed copy rather than the
     * argument.
     */
    public <T> T merge(T entity, Class<T> entityClass) {
        return transactionalCallbackExecutor.queryInTransaction(() -> {
            return entityManager.merge(entity);
        });
    }

    /**
     * Per page, the callbacks run in this order: afterEntitiesLoaded for each entity inside the H2
     * transaction, then beforeCopy and afterCopy for each entity inside that entity's copy
     * transaction, then afterBatch once with the whole page.
     */
    public <T extends CommonEntity> void loadAndCopyInBatches(Class<T> clazz, int batchSize, Consumer<T> afterEntitiesLoaded, Consumer<T> beforeCopy, Consumer<T> afterCopy, Consumer<List<T>> afterBatch) {
        // The first page is requested from id 0. A null fromId is the loop's stop signal.
        Long fromId = 0L;
        do {
            final Long fromId_ = fromId;
            List<T> h2Entities = transactionalCallbackExecutorH2.queryInTransaction(() -> {
                List<T> result = JpaUtils.findFromId(h2EntityManager, clazz, fromId_, batchSize);
                for (T entity : result) {
                    afterEntitiesLoaded.accept(entity);
                }
                return result;
            });
            logger.info("Processing entities: {}", h2Entities.size());
            // An empty page ends the loop, so an empty H2 table costs one query and copies
            // nothing.
            if (h2Entities.isEmpty()) {
                fromId = null;
            } else {
                copy(h2Entities, beforeCopy, afterCopy);

                afterBatch.accept(h2Entities);

                // The next page starts one past the last id: a page ending at id 57 resumes at 58.
                // This pages correctly only if findFromId returns ids in ascending order.
                fromId = h2Entities.getLast().getEntityId() + 1;
            }
        } while (fromId != null);
    }

    /**
     * Same copy with no-op beforeCopy and afterCopy callbacks.
     */
    public <T> void copy(List<T> entities) {
        copy(entities, it -> {
        }, it -> {
        });
    }

    public <T> void copy(List<T> entities, Consumer<T> beforeCopy, Consumer<T> afterCopy) {
        logger.info("Copying data to the new database.");
        for (T entity : entities) {
            // Schedulers are detached before the transaction and before beforeCopy runs. For any
            // type other than SynchronizationEntity this returns empty and leaves the entity
            // untouched.
            Optional<Schedulers> schedulers = Schedulers.clearSchedulersOnSynchronizationEntity(entity);
            {
                // Each entity gets its own transaction. A failure stops the loop, while the
                // transactions for earlier entities have already run.
                transactionalCallbackExecutor.runInTransaction(() -> {
                    beforeCopy.accept(entity);
                    Session hibernateSession = entityManager.unwrap(Session.class);

                    // ReplicationMode.EXCEPTION makes replicate throw if a row with this id
                    // already exists in the new database.
                    hibernateSession.replicate(entity, ReplicationMode.EXCEPTION);
                    // Runs after the entity itself is replicated, in the same session and
                    // transaction, and puts the saved schedulers back.
                    Schedulers.setIntoSynchronizationEntity(schedulers, hibernateSession, entity);
                    afterCopy.accept(entity);
                    logger.info("[OK] {}", LoggingSupport.format(entity));
                });
            }
        }
        logger.info("Copying finished. Count={}", entities.size());
    }

    public <T> Long countInH2(Class<T> clazz) {
        return count(clazz, transactionalCallbackExecutorH2, h2EntityManager);
    }

    public <T> Long countInNewDb(Class<T> clazz) {
        return count(clazz, transactionalCallbackExecutor, entityManager);
    }

    /**
     * Shared by both count methods. The executor and the entity manager passed in must belong to
     * the same database, so that the count runs in that database's transaction.
     */
    private <T> Long count(Class<T> clazz, TransactionalCallbackExecutor userDefinedTransactionalCallbackExecutor, EntityManager userDefinedEntityManager) {
        logger.info("Counting all {} entities.", clazz.getSimpleName());
        Long count = userDefinedTransactionalCallbackExecutor.queryInTransaction(() -> {
            return JpaUtils.count(userDefinedEntityManager, clazz);
        });
        logger.info("Count of {} entities = {}", clazz.getSimpleName(), count);
        return count;
    }

    /**
     * Schedulers of a synchronization entity. They are detached from the entity before it is
     * replicated and are replicated and attached again separately afterwards.
     */
    private record Schedulers(
            SchedulerEntity incrementalLoadScheduler,
            SchedulerEntity fullLoadScheduler,
            List<SchedulerEntity> additionalSchedulers) {
        /**
         * Captures the three scheduler references of a SynchronizationEntity and removes them from
         * the entity. Any other object gets an empty result.
         */
        public static Optional<Schedulers> clearSchedulersOnSynchronizationEntity(Object entity) {
            if (!(entity instanceof SynchronizationEntity)) {
                return Optional.empty();
            }
            SynchronizationEntity syncEntity = (SynchronizationEntity) entity;
            SchedulerEntity incrementalLoadScheduler = syncEntity.getIncrementalLoadScheduler();
            SchedulerEntity fullLoadScheduler = syncEntity.getFullLoadScheduler();
            // The list is copied because the entity's own list is cleared below; keeping only the
            // reference would leave an empty list to restore. A null list stays null.
            List<SchedulerEntity> additionalSchedulers = syncEntity.getAdditionalSchedulers() != null
                    ? new ArrayList<>(syncEntity.getAdditionalSchedulers())
                    : null;

            syncEntity.setIncrementalLoadScheduler(null);
            syncEntity.setFullLoadScheduler(null);
            if (syncEntity.getAdditionalSchedulers() != null) {
                syncEntity.getAdditionalSchedulers().clear();
            }

            return Optional.of(new Schedulers(incrementalLoadScheduler, fullLoadScheduler, additionalSchedulers));
        }

        /**
         * Does nothing for a non-synchronization entity or an empty Optional. Each saved scheduler
         * is replicated before it is set back on the entity.
         */
        public static void setIntoSynchronizationEntity(Optional<Schedulers> schedulers, Session hibernateSession, Object entity) {
            if (!(entity instanceof SynchronizationEntity)) {
                return;
            }
            schedulers.ifPresent(it -> {
                SchedulerEntity incrementalLoadScheduler = it.incrementalLoadScheduler;
                SchedulerEntity fullLoadScheduler = it.fullLoadScheduler;
                List<SchedulerEntity> additionalSchedulers = it.additionalSchedulers;

                if (incrementalLoadScheduler != null) {
                    hibernateSession.replicate(incrementalLoadScheduler, ReplicationMode.EXCEPTION);
                    ((SynchronizationEntity) entity).setIncrementalLoadScheduler(incrementalLoadScheduler);
                }

                if (fullLoadScheduler != null) {
                    hibernateSession.replicate(fullLoadScheduler, ReplicationMode.EXCEPTION);
                    ((SynchronizationEntity) entity).setFullLoadScheduler(fullLoadScheduler);
                }

                if (additionalSchedulers != null) {
                    for (SchedulerEntity additionalScheduler : additionalSchedulers) {
                        // Null entries in the saved list are dropped rather than restored; the
                        // rest are added back in saved order.
                        if (additionalScheduler != null) {
                            hibernateSession.replicate(additionalScheduler, ReplicationMode.EXCEPTION);
                            ((SynchronizationEntity) entity).addAdditionalScheduler(additionalScheduler);
                        }
                    }
                }
            });
        }

    }
}
