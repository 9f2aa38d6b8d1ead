/*
 * Static metamodel that adds only the archive entity type.
 */
package com.lordeTia.domain.snow;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(SnowArchiveEntity.class)
public abstract class SnowArchiveEntity_ extends SnowObjectEntity_ {
    public static volatile EntityType<SnowArchiveEntity> class_;
}
