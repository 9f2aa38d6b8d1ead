package com.lordeTia.database.jpa;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import org.springframework.stereotype.Component;

/**
 * Hands out the shared (transaction-bound) EntityManager of the context it lives in, so code
 * holding only that context (e.g. the H2 migration) can reach its persistence unit.
 */
@Component
public class PersistenceContextProvider {

    @PersistenceContext
    private EntityManager entityManager;

    public EntityManager getEntityManager() {
        return entityManager;
    }
}
