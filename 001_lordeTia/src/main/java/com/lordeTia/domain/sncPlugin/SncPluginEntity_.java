/*
 * Static metamodel for the queue entity, whose volatile fields the persistence provider fills at
 * startup for type-safe criteria queries.
 */
package com.lordeTia.domain.sncPlugin;

import com.lordeTia.domain.CommonEntity_;

import jakarta.persistence.TypedQueryReference;
import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(value = SncPluginEntity.class)
public abstract class SncPluginEntity_ extends CommonEntity_ {
    /**
     * Each string must match the entity field name exactly, or string-based criteria paths fail.
     */
    public static final String ID = "id";
    public static final String TOPIC = "topic";
    public static final String ID_TO_PROCESS = "idToProcess";
    public static final String QUERY_FIND_BY_TOPIC = "findByTopic";

    public static volatile EntityType<SncPluginEntity> class_;
    public static volatile SingularAttribute<SncPluginEntity, Long> id;
    public static volatile SingularAttribute<SncPluginEntity, SncPluginTopic> topic;
    public static volatile SingularAttribute<SncPluginEntity, Long> idToProcess;

    /**
     * A typed handle to the findByTopic named query; its Object[] row type matches the two-column
     * select.
     */
    public static volatile TypedQueryReference<Object[]> _findByTopic_;
}
