/*
 * Static metamodel for the backup attachment entity, adding its localDir and retentionPeriod
 * attributes.
 */
package com.lordeTia.domain.snow;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(SnowBackupAttachmentEntity.class)
public abstract class SnowBackupAttachmentEntity_ extends SnowObjectEntity_ {
    /**
     * These names must equal the entity's field names for string-based criteria paths.
     */
    public static final String LOCAL_DIR = "localDir";
    public static final String RETENTION_PERIOD = "retentionPeriod";

    public static volatile EntityType<SnowBackupAttachmentEntity> class_;

    public static volatile SingularAttribute<SnowBackupAttachmentEntity, String> localDir;
    public static volatile SingularAttribute<SnowBackupAttachmentEntity, Integer> retentionPeriod;
}
