/*
 * Holds the validation shared by the tag create and edit controllers. The named tag validator runs
 * first, then a uniqueness check looks the name up through TagService and adds a field error on
 * name if another tag already has it. Subclasses use the injected TagService for their own loading
 * and saving.
 */
package com.lordeTia.web.settings.tags;

import com.lordeTia.domain.synchronization.TagEntity;
import com.lordeTia.service.synchronization.TagService;
import com.lordeTia.service.validation.ValidatorProvider;
import com.lordeTia.web.settings.form.TagForm;

import java.util.Locale;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Controller;
import org.springframework.validation.BindingResult;
import org.springframework.validation.FieldError;

@Controller
public abstract class AbstractTagController {
    protected static final String TAG_FORM = "tagForm";

    private static final String TAG_VALIDATOR = "tagValidator";
    private static final String TAG_ALREADY_EXISTS_ERROR = "application.tag.error.alreadyExists";
    private static final String TAG_ALREADY_EXISTS_RELATED_FIELD = "name";

    @Autowired
    protected TagService tagService;

    @Autowired
    protected ValidatorProvider validatorProvider;

    @Autowired
    protected MessageSource messageSource;

    /**
     * Used when creating: with a null id, any existing tag with the same name counts as a clash.
     */
    protected void validate(TagForm form, BindingResult bindingResult) {
        validate(null, form, bindingResult);
    }

    protected void validate(Long id, TagForm form, BindingResult bindingResult) {
        validatorProvider.getValidator(TAG_VALIDATOR).validate(form, bindingResult);
        validateNameUniqueness(id, form, bindingResult);
    }

    private void validateNameUniqueness(Long id, TagForm form, BindingResult bindingResult) {
        if (tagWithNameDoesNotExist(id, form)) {
            return;
        }
        // The message is resolved in English whatever the request locale.
        String errorMessage = messageSource.getMessage(TAG_ALREADY_EXISTS_ERROR, null, Locale.ENGLISH);
        bindingResult.addError(new FieldError(bindingResult.getObjectName(), TAG_ALREADY_EXISTS_RELATED_FIELD, errorMessage));

    }

    /**
     * True when no tag has the name or the found tag is the one being edited; for example, editing
     * tag 5 and keeping its name finds tag 5 itself, so no error. With a null id, equals is false
     * for any found tag.
     */
    private boolean tagWithNameDoesNotExist(Long id, TagForm form) {
        TagEntity tag = tagService.findByName(form.getName());
        return tag == null || tag.getId().equals(id);
    }
}
