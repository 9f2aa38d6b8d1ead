/*
 * Extracts a retention period from a SnowObjectEntity by checking its runtime subtype; the second
 * argument passed in is ignored.
 */
package com.lordeTia.dozer.converter;

import com.lordeTia.domain.snow.SnowBackupAttachmentEntity;
import com.lordeTia.domain.snow.SnowBackupEntity;
import com.lordeTia.domain.snow.SnowObjectEntity;
import com.lordeTia.dozer.ObjectConverter;

import org.springframework.stereotype.Component;

@Component
public class RetentionPeriodCustomConverter implements ObjectConverter<SnowObjectEntity, Integer> {
    /**
     * Converter to check source class and then retrieve value of retention period from it
     */
    @Override
    public Integer convert(SnowObjectEntity snowObject, Integer retentionPeriod) {
        if (snowObject instanceof SnowBackupEntity) {
            return ((SnowBackupEntity) snowObject).getRetentionPeriod();
        } else if (snowObject instanceof SnowBackupAttachmentEntity) {
            return ((SnowBackupAttachmentEntity) snowObject).getRetentionPeriod();
        }
        // Any other subtype, or a null source (instanceof is false for null), yields null rather
        // than a default period.
        return null;
    }
}
