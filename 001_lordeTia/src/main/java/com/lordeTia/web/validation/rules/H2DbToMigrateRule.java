/*
 * Validation rule for an H2 database to migrate, run as a chain of checks that each stop at the
 * first failure with their own message key. The database path must exist, and so must the form's
 * installation id file. A temporary H2 migration application context is then built from both files
 * and the environment. With it the rule checks that the wizard was finished and that the passwords
 * decrypt with that installation id.
 */
package com.lordeTia.web.validation.rules;

import com.aspectworks.awf.validation.ValidationContext;
import com.aspectworks.awf.validation.rules.AbstractSimpleRule;
import com.lordeTia.h2migration.H2MigrationApplicationContext;
import com.lordeTia.h2migration.H2MigrationPreconditions;
import com.lordeTia.h2migration.impl.CustomInputParams;
import com.lordeTia.system.installation.InstallationId;
import com.lordeTia.web.wizard.form.H2MigrationForm;

import java.io.File;

import org.springframework.core.env.Environment;

public class H2DbToMigrateRule extends AbstractSimpleRule {

    private Environment environment;

    @Override
    protected void validateInternal(ValidationContext ctx) {
        Object pathObject = ctx.get();
        if (!(pathObject instanceof String) || !new File((String) pathObject).exists()) {
            addError(ctx, ".fileNotFound");
            return;
        }
        String path = (String) pathObject;
        // The validated object must be an H2MigrationForm, otherwise the cast throws.
        H2MigrationForm form = (H2MigrationForm) ctx.getValidatedObject();
        String h2InstallationIdFilePath = form.getH2InstallationIdFilePath();
        if (h2InstallationIdFilePath == null || !new File(h2InstallationIdFilePath).exists()) {
            addError(ctx, ".installationIdNotFound");
            return;
        }
        File h2File = new File(path);
        InstallationId installationId = new InstallationId(new File(h2InstallationIdFilePath));
        CustomInputParams inputParams = new CustomInputParams(h2File, installationId);
        // try-with-resources closes the migration context after the checks, on the early returns
        // as well.
        try (H2MigrationApplicationContext h2Ctx = H2MigrationApplicationContext.create(inputParams, environment)) {
            h2Ctx.refresh();
            H2MigrationPreconditions h2MigrationPreconditions = new H2MigrationPreconditions(h2Ctx);
            if (!h2MigrationPreconditions.checkWizardFinished()) {
                addError(ctx, ".wizardNotFinished");
                return;
            }
            if (!h2MigrationPreconditions.decryptPasswords()) {
                addError(ctx, ".installationIdDoesNotMatch");
                return;
            }
        }
    }

    private void addError(ValidationContext ctx, String s) {
        ctx.error(this, AwfRuleUtils.createErrorMessage(getMessageKey(s), ctx));
    }

    private String getMessageKey(String keyPreSuffix) {
        // e.g. a rule named h2Db with the suffix .fileNotFound gives the key
        // validation.h2Db.fileNotFound.message.
        return "validation." + getName() + keyPreSuffix + ".message";
    }

    @Override
    protected boolean doValidate(Object toValidate) {
        return true;
    }

    public void setEnvironment(Environment environment) {
        this.environment = environment;
    }
}
