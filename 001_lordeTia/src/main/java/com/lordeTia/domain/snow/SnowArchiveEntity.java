/*
 * A table-backed entity for archive synchronizations, which inherits its columns and metadata from
 * the table base.
 */
package com.lordeTia.domain.snow;

import jakarta.persistence.DiscriminatorValue;
import jakarta.persistence.Entity;
import jakarta.persistence.Transient;

/**
 * Rows with discriminator "archive" load as this class.
 */
@Entity(name = "snowArchive")
@DiscriminatorValue("archive")
public class SnowArchiveEntity extends AbstractSnowTableEntity {
    public SnowArchiveEntity() {
    }

    public SnowArchiveEntity(final String name, final String sysId, DataFormat dataFormat) {
        super(name, sysId, dataFormat);
    }

    @Transient
    @Override
    public SnowEntityDefinitionType getType() {
        return SnowEntityDefinitionType.ARCHIVE;
    }
}
