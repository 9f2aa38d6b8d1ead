/*
 * Wraps an entity manager through DelegatingEntityManager and adds an [OK] log line after each
 * remove.
 */
package com.lordeTia.h2migration.impl.logging;

import com.lordeTia.util.jpa.DelegatingEntityManager;

import jakarta.persistence.EntityManager;

import org.slf4j.Logger;

public class LoggingEntityManager extends DelegatingEntityManager {

    private final Logger logger;

    public LoggingEntityManager(EntityManager entityManager, Logger logger) {
        super(entityManager);
        this.logger = logger;
    }

    @Override
    public void remove(Object entity) {
        // Logging happens only after the delegate returns, so a remove that throws leaves no log
        // line.
        super.remove(entity);
        logger.info("[OK] Deleted: {}", LoggingSupport.format(entity));
    }
}
