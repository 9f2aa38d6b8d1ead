/*
 * Runs after properties are loaded and issues a single bulk JPA Criteria update inside one Spring
 * transaction. The update sets isReferenceColumn to true on every SnowColumnEntity row whose type
 * equals DOMAIN_ID_TYPE. Rows that are already true are simply set again, so a repeated run
 * changes nothing further.
 */
package com.lordeTia.system.backwardsCompatibility;

import com.lordeTia.dao.SynchronizationDao;
import com.lordeTia.domain.snow.SnowColumnEntity;
import com.lordeTia.domain.snow.SnowColumnEntity_;

import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.CriteriaUpdate;
import jakarta.persistence.criteria.Root;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * domain_id acts like a DV column. This logic ensures that all existing
 * columns of type domain_id are considered as reference columns.
 **/
@Component("domainIdDisplayValueBackwardsCompatibility")
public class DomainIdDisplayValueBackwardsCompatibility implements BackwardsCompatibility {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    private static final String DOMAIN_ID_TYPE = "domain_id";

    @Autowired
    private SynchronizationDao synchronizationDao;

    @Override
    @Transactional
    public void ensure() {
        logger.info("Ensuring backwards compatibility: {} must be considered as DV column.", DOMAIN_ID_TYPE);
        // The EntityManager is taken from SynchronizationDao even though the update targets column
        // entities.
        CriteriaBuilder cb = synchronizationDao.getEntityManager().getCriteriaBuilder();
        CriteriaUpdate<SnowColumnEntity> update = cb.createCriteriaUpdate(SnowColumnEntity.class);
        Root<SnowColumnEntity> e = update.from(SnowColumnEntity.class);
        update.set(SnowColumnEntity_.isReferenceColumn, true);
        update.where(cb.equal(e.get(SnowColumnEntity_.type), DOMAIN_ID_TYPE));
        // A JPQL bulk update writes straight to the database and bypasses the persistence context.
        // SnowColumnEntity instances already loaded in this context keep their old
        // isReferenceColumn value.
        synchronizationDao.getEntityManager()
                .createQuery(update)
                .executeUpdate();

        logger.info("Ensuring backwards compatibility: Finished.");
    }

    @Override
    public String getIsFinishedPropertyKey() {
        return "lordeTia.backwardCompatibility.domainIdDisplayValue.finished";
    }

    @Override
    public BackwardsCompatibilityExecutionPoint getExecutionPoint() {
        return BackwardsCompatibilityExecutionPoint.AFTER_PROPERTIES_LOADED;
    }

    @Override
    public int getOrder() {
        return 0;
    }
}
