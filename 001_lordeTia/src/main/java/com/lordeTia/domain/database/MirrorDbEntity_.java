/*
 * Static JPA metamodel for MirrorDbEntity. Its attribute-name constants are compile-time strings
 * that MirrorDbEntity splices into its named-query text. The persistence provider fills in the
 * volatile attribute and query-reference fields at startup, giving type-checked access to each
 * attribute and each named query.
 */
package com.lordeTia.domain.database;

import com.lordeTia.domain.CommonEntity_;

import jakarta.persistence.TypedQueryReference;
import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(MirrorDbEntity.class)
public abstract class MirrorDbEntity_ extends CommonEntity_ {

    public static final String ID = "id";
    public static final String NAME = "name";
    public static final String IS_DEFAULT_DATABASE = "isDefaultDatabase";
    public static final String TYPE = "type";

    /**
     * These query names duplicate the FIND_ and USAGE_ constants on the entity, and the two sets
     * must match.
     */
    public static final String QUERY_MIRROR_DB_ENTITY_FIND_DEFAULT = "MirrorDbEntity.findDefault";
    public static final String QUERY_MIRROR_DB_ENTITY_FIND_PRIMARY_DB = "MirrorDbEntity.findPrimaryDb";
    public static final String QUERY_MIRROR_DB_ENTITY_USAGE_COUNT_BY_ID = "MirrorDbEntity.usageCountById";
    public static final String QUERY_MIRROR_DB_ENTITY_FIND_BY_NAME = "MirrorDbEntity.findByName";
    public static final String QUERY_MIRROR_DB_ENTITY_FIND_BY_TYPE = "MirrorDbEntity.findByType";

    public static final String QUERY_MIRROR_DB_ENTITY_FIND_ID_BY_SYNC_ID = "MirrorDbEntity.findIdBySyncId";
    public static final String QUERY_MIRROR_DB_ENTITY_FIND_IDS_BY_TYPE = "MirrorDbEntity.findIdsByType";
    public static final String QUERY_MIRROR_DB_ENTITY_FIND_ALL_NON_DEFAULT = "MirrorDbEntity.findAllNonDefault";

    public static volatile EntityType<MirrorDbEntity> class_;

    public static volatile SingularAttribute<MirrorDbEntity, Long> id;
    public static volatile SingularAttribute<MirrorDbEntity, String> name;
    public static volatile SingularAttribute<MirrorDbEntity, Boolean> isDefaultDatabase;
    public static volatile SingularAttribute<MirrorDbEntity, EndpointType> type;

    /**
     * Each reference carries the query's result type: the entity for row queries, Long for the
     * count and id queries.
     */
    public static volatile TypedQueryReference<MirrorDbEntity> _MirrorDbEntity_findDefault_;
    public static volatile TypedQueryReference<MirrorDbEntity> _MirrorDbEntity_findPrimaryDb_;
    /**
     * Long because JPQL COUNT returns a long.
     */
    public static volatile TypedQueryReference<Long> _MirrorDbEntity_usageCountById_;
    public static volatile TypedQueryReference<MirrorDbEntity> _MirrorDbEntity_findByName_;
    public static volatile TypedQueryReference<MirrorDbEntity> _MirrorDbEntity_findByType_;
    public static volatile TypedQueryReference<Long> _MirrorDbEntity_findIdBySyncId_;
    /**
     * Typed as Long per row, though the query can return many ids for one type.
     */
    public static volatile TypedQueryReference<Long> _MirrorDbEntity_findIdsByType_;
    public static volatile TypedQueryReference<MirrorDbEntity> _MirrorDbEntity_findAllNonDefault_;

}
