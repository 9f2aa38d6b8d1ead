/*
 * Rejects a synchronization name that the validation service reports as already existing, passing
 * the compared id along with the name to the lookup.
 */
package com.lordeTia.web.validation.rules;

import com.aspectworks.awf.validation.rules.AbstractCompareRule;
import com.lordeTia.service.synchronization.validation.SynchronizationValidationService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;

public class SynchronizationNameIsNotUsedIgnoringIdRule extends AbstractCompareRule {

	private SynchronizationValidationService synchronizationValidationService;

	@Override
	protected boolean doValidate(Object syncNameObj, Object syncId) {
		if (syncNameObj == null) {
			return true;
		}

		Assert.isInstanceOf(String.class, syncNameObj, "table name must be instance of String class");
		// Once a name is present, a null or non-Long id fails here with IllegalArgumentException.
		Assert.isInstanceOf(Long.class, syncId, "syncIdm must be instance of Long class");

		String syncName = ((String) syncNameObj);

		// An empty name skips the lookup and passes.
		return syncName.isEmpty() || !synchronizationValidationService.synchronizationNameExists(syncName, (Long) syncId);
	}

	@Autowired
	public void setSynchronizationValidationService(SynchronizationValidationService synchronizationValidationService) {
		this.synchronizationValidationService = synchronizationValidationService;
	}

}
