package com.lordeTia.dao;

/**
 * Represents different types of locking models that may be applied to database entities
 * retrieved via DAO objects, indicating the specific row-level lock duration and behavior.
 *
 */
public enum LordeTiaLockMode {

    /**
     * Ensures entities are locked until the current transaction ends.
     * Other transactions can read but cannot perform operations like insert, update, or delete.
     */
    PESSIMISTIC_READ,

    /**
     * Ensures entities are locked until the current transaction ends.
     * Prevents other transactions from simultaneously saving, locking, or deleting the entities.
     */
    PESSIMISTIC_WRITE,

    /**
     * No row-level lock is requested, so other transactions are not blocked by the read.
     */
    NONE

}
