/*
 * Stand-in for the com.aspectworks.awf framework, which no registry serves; written from the calls in 001_lordeTia.
 */
package com.aspectworks.awf.domain;

import jakarta.persistence.MappedSuperclass;

/**
 * Common base of the entities keyed by a Long id. Each subclass holds its own id field.
 */
@MappedSuperclass
public abstract class CommonEntity implements Entity<Long> {

    @Override
    public abstract Long getEntityId();
}
