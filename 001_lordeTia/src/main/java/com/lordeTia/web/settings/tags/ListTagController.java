/*
 * Shows the tag settings page, placing every stored tag on the bound tags form; it is the
 * breadcrumb parent of the create and edit pages.
 */
package com.lordeTia.web.settings.tags;

import com.lordeTia.domain.synchronization.TagEntity;
import com.lordeTia.web.breadcrumbs.Breadcrumb;
import com.lordeTia.web.settings.SettingsController;
import com.lordeTia.web.settings.form.TagsForm;

import java.util.List;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("/settings/tags")
@Breadcrumb(url = "/settings/tags", key = "breadcrumb.settings.tags", parent = SettingsController.class)
public class ListTagController extends AbstractTagController {

    private static final String TAGS_FORM = "tagsForm";
    private static final String VIEW_NAME = "settings.tag";
    protected static final String REDIRECT = "redirect:/settings/tags";

    @GetMapping
    public String showPage(@ModelAttribute(TAGS_FORM) TagsForm form) {
        // Stream.toList yields an unmodifiable list, so the form gets a read-only snapshot of the
        // tags loaded for this request.
        List<TagEntity> tagEntityList = tagService.loadAll().stream().toList();
        form.setTagEntityList(tagEntityList);
        return VIEW_NAME;
    }
}
