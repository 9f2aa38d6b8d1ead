/*
 * Serves editing and deletion of one tag addressed by the id in the URL. GET fills the form from
 * the stored tag. An update validates with the id so the tag may keep its own name, and on errors
 * it redisplays the submitted values. Delete removes the tag. The action request parameter picks
 * which post handler runs, and both redirect to the tag list on success.
 */
package com.lordeTia.web.settings.tags;

import com.lordeTia.domain.synchronization.TagEntity;
import com.lordeTia.web.breadcrumbs.Breadcrumb;
import com.lordeTia.web.settings.form.TagForm;

import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("/settings/tags/{id}")
@Breadcrumb(url = "/settings/tags/{tagId}", key = "breadcrumb.settings.tags.edit", parent = ListTagController.class)
public class EditTagController extends AbstractTagController {

    private static final String FORM_UPDATED = "formUpdated";
    private static final String TAG_ID = "tagId";
    private static final String VIEW_NAME = "tag.edit";

    @GetMapping
    public String showPage(@PathVariable Long id, @ModelAttribute(TAG_FORM) TagForm form, ModelMap model) {
        model.addAttribute(TAG_ID, id);
        // FORM_UPDATED is set only by a failed update; without it the page replaces the bound form
        // with one loaded from the stored tag, so the rejected input would be lost.
        if(!Boolean.TRUE.equals(model.get(FORM_UPDATED))){
            TagEntity tag = tagService.findById(id);
            TagForm tagForm = new TagForm();
            tagForm.setName(tag.getName());
            tagForm.setColor(tag.getColor());
            model.addAttribute(TAG_FORM, tagForm);
        }
        return VIEW_NAME;
    }

    @PostMapping(params = "action=update")
    public String update(@PathVariable Long id, @ModelAttribute(TAG_FORM) TagForm form, BindingResult bindingResult, ModelMap model) {
        // Passing the id lets the uniqueness check accept the tag's own current name.
        validate(id, form, bindingResult);
        if (bindingResult.hasErrors()) {
            model.addAttribute(FORM_UPDATED, true);
            return showPage(id, form ,model);
        }
        tagService.updateTag(id, form);
        return "redirect:/settings/tags";
    }

    @PostMapping(params = "action=delete")
    public String delete(@PathVariable Long id) {
        tagService.deleteTag(id);
        return "redirect:/settings/tags";
    }

}
