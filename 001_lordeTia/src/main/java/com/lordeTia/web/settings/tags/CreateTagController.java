/*
 * Serves the tag creation page: GET shows the bound form, and POST validates it, redisplays the
 * view on errors, or else saves a new tag and redirects to the tag list.
 */
package com.lordeTia.web.settings.tags;

import com.lordeTia.web.breadcrumbs.Breadcrumb;
import com.lordeTia.web.settings.form.TagForm;

import org.springframework.stereotype.Controller;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("/settings/tags/create")
@Breadcrumb(url = "/settings/tags/create", key = "breadcrumb.settings.tags.create", parent = ListTagController.class)
public class CreateTagController extends AbstractTagController {

    private static final String VIEW_NAME = "tag.create";

    @GetMapping
    public String showPage(@ModelAttribute(TAG_FORM) TagForm form) {
        return VIEW_NAME;
    }

    @PostMapping
    public String submitForm(@ModelAttribute(TAG_FORM) TagForm form, BindingResult bindingResult) {
        validate(form, bindingResult);
        if (bindingResult.hasErrors()) {
            // Returning the view name instead of redirecting keeps the submitted form and its
            // binding errors in the model for redisplay.
            return showPage(form);
        }
        tagService.createTag(form.toTag());
        return "redirect:/settings/tags";
    }
}
