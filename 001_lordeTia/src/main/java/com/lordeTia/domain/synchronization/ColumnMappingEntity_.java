/*
 * Static JPA metamodel for ColumnMappingEntity. The persistence provider fills it at startup so
 * criteria queries can refer to its four attributes with checked types, and its fields stay null
 * until then.
 */
package com.lordeTia.domain.synchronization;

import com.lordeTia.domain.CommonEntity_;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

/**
 * @see ColumnMappingEntity
 **/
@StaticMetamodel(ColumnMappingEntity.class)
public abstract class ColumnMappingEntity_ extends CommonEntity_ {

    public static final String ID = "id";
    public static final String NAME = "name";
    public static final String TYPE = "type";
    /**
     * Holds the Java attribute name order, not the database column columnOrder. Use it for entity
     * paths, not for native SQL.
     */
    public static final String ORDER = "order";

    /**
     * @see ColumnMappingEntity
     **/
    public static volatile EntityType<ColumnMappingEntity> class_;

    /**
     * @see ColumnMappingEntity#id
     **/
    public static volatile SingularAttribute<ColumnMappingEntity, Long> id;

    /**
     * @see ColumnMappingEntity#name
     **/
    public static volatile SingularAttribute<ColumnMappingEntity, String> name;

    /**
     * @see ColumnMappingEntity#type
     **/
    public static volatile SingularAttribute<ColumnMappingEntity, String> type;

    /**
     * @see ColumnMappingEntity#order
     **/
    public static volatile SingularAttribute<ColumnMappingEntity, Long> order;

}
