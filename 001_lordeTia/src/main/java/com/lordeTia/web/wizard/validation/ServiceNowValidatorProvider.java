/*
 * Looks up the ServiceNow validator by bean name, choosing the variant that also checks proxy
 * fields when the form has its proxy enabled.
 */
package com.lordeTia.web.wizard.validation;

import com.lordeTia.service.validation.ValidatorProvider;
import com.lordeTia.web.settings.form.GenericServiceNowForm;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.validation.Validator;

@Component
public class ServiceNowValidatorProvider {
    @Autowired private ValidatorProvider validatorProvider;

    public Validator get(GenericServiceNowForm serviceNowForm) {
        final Validator validator;
        // A null form, or one with the proxy off, uses the plain serviceNowValidator.
        if (serviceNowForm != null && serviceNowForm.isProxyEnabled()) {
            validator = validatorProvider.getValidator("serviceNowAndProxyValidator");
        } else {
            validator = validatorProvider.getValidator("serviceNowValidator");
        }
        return validator;
    }
}
