/*
 * Static metamodel for the attachment entity that exposes its localDir attribute.
 */
package com.lordeTia.domain.snow;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(SnowAttachmentEntity.class)
public abstract class SnowAttachmentEntity_ extends SnowObjectEntity_ {
    /**
     * This constant must match the field name localDir.
     */
    public static final String LOCAL_DIR = "localDir";

    public static volatile EntityType<SnowAttachmentEntity> class_;

    public static volatile SingularAttribute<SnowAttachmentEntity, String> localDir;
}
