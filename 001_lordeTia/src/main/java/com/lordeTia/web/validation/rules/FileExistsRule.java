/*
 * Validation rule that reports an error unless the context value is a String naming an existing
 * file or directory; the check lives in validateInternal, so doValidate just returns true.
 */
package com.lordeTia.web.validation.rules;

import com.aspectworks.awf.validation.ValidationContext;
import com.aspectworks.awf.validation.rules.AbstractSimpleRule;

import java.io.File;

/**
 * Validates if a file exists.
 */
@SuppressWarnings("rawtypes")
public class FileExistsRule extends AbstractSimpleRule {

    @Override
    protected void validateInternal(ValidationContext ctx) {
        Object path = ctx.get();
        if (!(path instanceof String) || !new File((String) path).exists()) {
            ctx.error(this, createErrorMessage(ctx));
        }
    }

    @Override
    protected boolean doValidate(Object toValidate) {
        return true;
    }
}
