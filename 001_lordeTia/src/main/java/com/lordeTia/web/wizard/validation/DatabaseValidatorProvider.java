/*
 * Chooses a Spring Validator for a database type and proxy setting.
 */
package com.lordeTia.web.wizard.validation;

import com.lordeTia.web.wizard.form.FormDatabaseType;

import org.springframework.validation.Validator;

public interface DatabaseValidatorProvider {
    Validator get(FormDatabaseType databaseType, boolean proxyEnabled);
}
