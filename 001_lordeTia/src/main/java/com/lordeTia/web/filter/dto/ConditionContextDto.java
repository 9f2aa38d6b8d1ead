package com.lordeTia.web.filter.dto;

/**
 * Interface providing common synchronization context fields used for condition entry and value loading. Contains
 * variants of required fields used in controller handlers.
 *
 */
public interface ConditionContextDto {

    /** For required fields of sync JPA entity. */
    Long syncId();

    /** To initialize a not existing JPA entities (sync). */
    String sncObjectType();

    /** To initialize a not existing JPA entities (sync). */
    String tableName();

    boolean showAllServiceNowColumns();

    /**
     * True whenever a sync id is present, even if the table context below is absent.
     */
    default boolean hasSyncContext() {
        return syncId() != null;
    }

    /**
     * Both the object type and the table name are required; either one alone gives no table
     * context.
     */
    default boolean hasTableContext() {
        return sncObjectType() != null && tableName() != null;
    }

}
