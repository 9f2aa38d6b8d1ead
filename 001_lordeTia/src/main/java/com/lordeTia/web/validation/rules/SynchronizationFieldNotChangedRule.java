/*
 * Rejects a change to a field of an existing synchronization by comparing the submitted value with
 * the stored entity's value at snowObjectProperty. The compare property must resolve to the
 * ExistingSynchronizationDto whose id selects the entity.
 */
package com.lordeTia.web.validation.rules;

import com.aspectworks.awf.validation.rules.AbstractCompareRule;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.service.synchronization.SynchronizationService;
import com.lordeTia.web.api.dto.ExistingSynchronizationDto;

import org.springframework.util.ObjectUtils;

public class SynchronizationFieldNotChangedRule extends AbstractCompareRule {

    private SynchronizationService synchronizationService;

    /**
     * Property path read on the stored entity, which may differ from the path on the submitted
     * object.
     */
    private String snowObjectProperty;

    @Override
    protected boolean doValidate(Object propertyValue, Object comparePropertyValue) {
        // An omitted value counts as unchanged.
        if (propertyValue == null) {
            return true;
        }
        ExistingSynchronizationDto syncDto = (ExistingSynchronizationDto) comparePropertyValue;

        SynchronizationEntity currentSync = synchronizationService.findById(syncDto.getId());

        Object currentValue = getNestedPropertyResolver().getNestedProperty(currentSync, snowObjectProperty);

        // nullSafeEquals compares with equals(), and arrays by content.
        return ObjectUtils.nullSafeEquals(propertyValue, currentValue);
    }

    public void setSynchronizationService(SynchronizationService synchronizationService) {
        this.synchronizationService = synchronizationService;
    }

    public void setSnowObjectProperty(String snowObjectProperty) {
        this.snowObjectProperty = snowObjectProperty;
    }
}
