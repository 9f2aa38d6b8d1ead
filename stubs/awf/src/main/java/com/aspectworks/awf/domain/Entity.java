/*
 * Stand-in for the com.aspectworks.awf framework, which no registry serves; written from the calls in 001_lordeTia.
 */
package com.aspectworks.awf.domain;

import java.io.Serializable;

/**
 * An entity identified by an id of type ID.
 */
public interface Entity<ID extends Serializable> extends Serializable {

    ID getEntityId();
}
