/*
 * Selects the validator for the wizard's user step according to the security realm chosen on the
 * submitted form.
 */
package com.lordeTia.web.wizard.validation;

import com.lordeTia.domain.identity.SecurityRealm;
import com.lordeTia.service.validation.ValidatorProvider;
import com.lordeTia.web.wizard.WizardUserController;
import com.lordeTia.web.wizard.form.UserForm;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;
import org.springframework.validation.Validator;

@Component
public class SecurityRealmValidatorProvider {
    @Autowired
    @Qualifier("securityRealmValidatorWizard")
    private Validator securityRealmValidator;

    @Autowired
    private ValidatorProvider validatorProvider;

    /**
     * Only a UserForm whose realm is LDAP gets the LDAP wizard validator. Any other target,
     * including null, a non-UserForm object or a DATABASE realm, gets the validator registered for
     * WizardUserController.
     */
    public Validator get(Object target) {
        UserForm form = null;
        if (target instanceof UserForm) {
            form = (UserForm) target;
        }
        if (form != null && form.getSecurityRealm() == SecurityRealm.LDAP) {
            return securityRealmValidator;
        }
        return validatorProvider.get(WizardUserController.class);
    }
}
