/*
 * Static metamodel for the backup entity, with attributes for localDir, retentionPeriod and
 * format.
 */
package com.lordeTia.domain.snow;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(SnowBackupEntity.class)
public abstract class SnowBackupEntity_ extends SnowObjectEntity_ {
    /**
     * Each constant must equal its entity field name, or criteria built from these strings fail.
     */
    public static final String LOCAL_DIR = "localDir";
    public static final String RETENTION_PERIOD = "retentionPeriod";
    public static final String FORMAT = "format";

    public static volatile EntityType<SnowBackupEntity> class_;

    public static volatile SingularAttribute<SnowBackupEntity, String> localDir;
    public static volatile SingularAttribute<SnowBackupEntity, Integer> retentionPeriod;
    public static volatile SingularAttribute<SnowBackupEntity, BackupFormat> format;
}
