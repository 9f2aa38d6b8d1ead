/*
 * Static metamodel for the archive attachment entity, adding its localDir attribute and field
 * name.
 */
package com.lordeTia.domain.snow;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(SnowArchiveAttachmentEntity.class)
public abstract class SnowArchiveAttachmentEntity_ extends SnowObjectEntity_ {
    /**
     * This must equal the entity field name localDir.
     */
    public static final String LOCAL_DIR = "localDir";

    public static volatile EntityType<SnowArchiveAttachmentEntity> class_;

    public static volatile SingularAttribute<SnowArchiveAttachmentEntity, String> localDir;
}
