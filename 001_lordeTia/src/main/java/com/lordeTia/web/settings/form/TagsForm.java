package com.lordeTia.web.settings.form;

import com.lordeTia.domain.synchronization.TagEntity;

import java.util.List;

/**
 * The tags listed on the tag settings page.
 */
public class TagsForm {
    private List<TagEntity> tagEntityList;

    public List<TagEntity> getTagEntityList() {
        return tagEntityList;
    }

    public void setTagEntityList(List<TagEntity> tagEntityList) {
        this.tagEntityList = tagEntityList;
    }
}
