/*
 * Rejects a non-empty synchronization name that the validation service reports as already
 * existing; null and empty names pass.
 */
package com.lordeTia.web.validation.rules;

import com.aspectworks.awf.validation.rules.AbstractSimpleRule;
import com.lordeTia.service.synchronization.validation.SynchronizationValidationService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;

public class SynchronizationNameIsNotUsedRule extends AbstractSimpleRule {

    private SynchronizationValidationService synchronizationValidationService;

    @Override
    protected boolean doValidate(Object syncNameObj) {
        if (syncNameObj == null) {
            return true;
        }

        // Spring's Assert throws IllegalArgumentException for any non-String value.
        Assert.isInstanceOf(String.class, syncNameObj, "table name must be instance of String class");

        String syncName = ((String) syncNameObj);

        return syncName.isEmpty() || !synchronizationValidationService.synchronizationNameExists(syncName);
    }

    /**
     * Spring injects the service by type through this setter when the rule is created as an
     * autowired bean.
     */
    @Autowired
    public void setSynchronizationValidationService(SynchronizationValidationService synchronizationValidationService) {
        this.synchronizationValidationService = synchronizationValidationService;
    }

}
