/*
 * Gives the static JPA metamodel of TagEntity: string constants name its attributes and two named
 * queries, and static descriptors filled by the provider at startup let criteria code refer to
 * them with types.
 */
package com.lordeTia.domain.synchronization;

import com.lordeTia.domain.CommonEntity_;

import jakarta.persistence.TypedQueryReference;
import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SetAttribute;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel( value = TagEntity.class )
public abstract class TagEntity_
    extends CommonEntity_ {

    public static final String ID               = "id";
    public static final String NAME             = "name";
    public static final String COLOR            = "color";
    public static final String SYNCHRONIZATIONS = "synchronizations";
    /**
     * These keys have to equal the names the two tag queries are declared under.
     */
    public static final String QUERY_TAG_ENTITY_FIND_BY_NAME = "TagEntity.findByName";
    public static final String QUERY_TAG_ENTITY_FIND_BY_SYNC_ID = "TagEntity.findBySyncId";

    public static volatile EntityType<TagEntity>     class_;
    public static volatile SingularAttribute<TagEntity, Long>                   id;
    public static volatile SingularAttribute<TagEntity, String>                 name;
    public static volatile SingularAttribute<TagEntity, String>                 color;
    /**
     * The inverse collection is typed by SynchronizationEntity, not by SynchronizationViewEntity,
     * even though the view entity also links to tags.
     */
    public static volatile SetAttribute<TagEntity, SynchronizationEntity>       synchronizations;
    public static volatile TypedQueryReference<TagEntity> _TagEntity_findByName_;
    public static volatile TypedQueryReference<TagEntity> _TagEntity_findBySyncId_;
}
